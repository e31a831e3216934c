package mobi.mivino.vega.activity;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** The help's headings and sections; a heading is bold on a dark band. */
class HelpSectionAdapter extends BaseAdapter {
    private final VegaHelpActivity activity;

    HelpSectionAdapter(VegaHelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.sections.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.sections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false);
        HelpSection section = (HelpSection) getItem(position);
        TextView text = (TextView) view;
        text.setText(section.title);
        text.setTypeface(null, section.body == null ? Typeface.BOLD : Typeface.NORMAL);
        text.setBackgroundColor(section.body == null ? 0xFF303030 : 0);
        return view;
    }
}
