package mobi.mivino.vega.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mobi.mivino.vega.R;

/** The cells of a VegaActionList: the icon above the title, then the summary. */
class ServerActionAdapter extends BaseAdapter {
    private final VegaActionList fragment;

    ServerActionAdapter(VegaActionList fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return fragment.items.size();
    }

    @Override
    public Object getItem(int position) {
        return fragment.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return fragment.items.get(position).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server, parent, false);
        ActionItem item = fragment.items.get(position);
        TextView title = (TextView) view.findViewById(R.id.text_title);
        title.setText(item.title);
        title.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
        ((TextView) view.findViewById(R.id.text_description)).setText(item.summary);
        return view;
    }
}
