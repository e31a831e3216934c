/*
 * Opens VegaRecentListActivity from whichever activity it was built with when its menu item is
 * clicked, and returns true so the click counts as handled; VideoMenuListener reuses it unchanged.
 */
package mobi.mivino.vega.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

/** The server screen's Recent item: opens the recent videos. */
class RecentMenuListener implements MenuItem.OnMenuItemClickListener {

    private final Activity activity;

    RecentMenuListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.startActivity(new Intent(activity, VegaRecentListActivity.class));
        return true;
    }
}
