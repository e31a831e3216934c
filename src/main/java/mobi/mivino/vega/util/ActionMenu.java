package mobi.mivino.vega.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup list of actions, each an icon and a title, shown at a view. Picking one closes the
 * popup and tells the listener the item's id.
 */
public class ActionMenu {

    private final Activity activity;
    private final LinearLayout list;
    private final PopupWindow popup;
    private ActionMenuListener listener;
    private Object data;

    public ActionMenu(Activity activity) {
        this.activity = activity;
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xE0202020);
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
    }

    public void setListener(ActionMenuListener listener) {
        this.listener = listener;
    }

    /** What the menu is about, for the listener. */
    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void add(int icon, int title, final int id) {
        TextView item = new TextView(activity);
        item.setText(title);
        item.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        item.setCompoundDrawablePadding(16);
        item.setPadding(24, 16, 48, 16);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                if (listener != null)
                    listener.onActionSelected(ActionMenu.this, id);
            }
        });
        list.addView(item);
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
    }
}
