/*
 * Adapts the fragment's items list of ActionItem to item_server cells. Each row id is the item's
 * own id, so click callbacks receive that id rather than the position.
 */
package mobi.mivino.vega.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import mobi.mivino.vega.R;

/** The cells of a VegaActionList: the icon above the title, then the summary. */
class ServerActionAdapter extends ArrayAdapter<ActionItem> {

    ServerActionAdapter(VegaActionList fragment) {
        // Resource 0 is passed because getView inflates item_server itself and never uses the
        // superclass's view creation.
        super(fragment.getActivity(), 0, fragment.items);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server, parent, false);
        ActionItem item = getItem(position);
        TextView title = (TextView) view.findViewById(R.id.text_title);
        title.setText(item.title);
        title.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
        ((TextView) view.findViewById(R.id.text_description)).setText(item.summary);
        return view;
    }
}
