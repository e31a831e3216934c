package mobi.mivino.vega.activity;

import android.widget.ArrayAdapter;

/** The rows of the about screen: one title each. */
class ServerListAdapter extends ArrayAdapter<Object> {

    ServerListAdapter(VegaAboutActivity activity) {
        super(activity, android.R.layout.simple_list_item_1, activity.titles);
    }
}
