/*
 * Shows each help entry's title in a one-line row; entries with a null body are styled as
 * headings.
 */
package mobi.mivino.vega.activity;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** The help's headings and sections; a heading is bold on a dark band. */
class HelpSectionAdapter extends ArrayAdapter<HelpSection> {

    HelpSectionAdapter(VegaHelpActivity activity) {
        super(activity, android.R.layout.simple_list_item_1, activity.sections);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView text = (TextView) super.getView(position, view, parent);
        HelpSection section = getItem(position);
        text.setText(section.title);
        // Rows are reused, so both styles are set every time; a null body marks a heading.
        text.setTypeface(null, section.body == null ? Typeface.BOLD : Typeface.NORMAL);
        // 0 leaves a section row with no background color.
        text.setBackgroundColor(section.body == null ? 0xFF303030 : 0);
        return text;
    }
}
