package mobi.mivino.vega.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** The rows of the about screen: one title each. */
class ServerListAdapter extends BaseAdapter {
    private final VegaAboutActivity activity;

    ServerListAdapter(VegaAboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.titles.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view).setText((CharSequence) getItem(position));
        return view;
    }
}
