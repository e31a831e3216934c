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

    // The player's form: the popup and each item from layouts, shown at a place in the window.
    private int itemLayout;
    private View anchor;
    private int gravity, x, y;

    /**
     * popupLayout's root (a LinearLayout) holds the items, each made from itemLayout, whose
     * android:id/icon, title and summary show the icon, title and description; with
     * closeOnTouch a touch anywhere on the popup closes it.
     */
    public ActionMenu(Activity activity, int popupLayout, int itemLayout, boolean closeOnTouch) {
        this.activity = activity;
        this.itemLayout = itemLayout;
        list = (LinearLayout) activity.getLayoutInflater().inflate(popupLayout, null);
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        if (closeOnTouch)
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, android.view.MotionEvent event) {
                    popup.dismiss();
                    return true;
                }
            });
    }

    public void setBackground(int drawable) {
        list.setBackgroundResource(drawable);
    }

    /** An item whose pick gives the listener tag. */
    public void addItem(int icon, int title, int description, final Object tag) {
        View item = activity.getLayoutInflater().inflate(itemLayout, list, false);
        ((android.widget.ImageView) item.findViewById(android.R.id.icon)).setImageResource(icon);
        ((TextView) item.findViewById(android.R.id.title)).setText(title);
        ((TextView) item.findViewById(android.R.id.summary)).setText(description);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                if (listener != null)
                    listener.onActionSelected(ActionMenu.this, tag);
            }
        });
        list.addView(item);
    }

    public void show(View anchor, int gravity, int x, int y) {
        this.anchor = anchor;
        this.gravity = gravity;
        this.x = x;
        this.y = y;
        popup.showAtLocation(anchor, gravity, x, y);
    }

    /** Shows the popup again at its place, laid out anew (after a configuration change). */
    public void relayout() {
        if (popup.isShowing()) {
            popup.dismiss();
            show(anchor, gravity, x, y);
        }
    }
}
