/*
 * Passes the recent list's Clear item to the activity's confirm dialog.
 */
package mobi.mivino.vega.activity;

import android.view.MenuItem;

/** The recent list's Clear item: asks first. */
class ClearRecentMenuListener implements MenuItem.OnMenuItemClickListener {

    private final VegaRecentListActivity activity;

    ClearRecentMenuListener(VegaRecentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.showClearRecentDialog();
        // True marks the click as consumed, so no other handling of the item runs.
        return true;
    }
}
