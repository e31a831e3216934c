package mobi.mivino.vega.activity;

import android.view.MenuItem;

/** The main screen's "New server" menu item: opens the create screen. */
class NewServerMenuListener implements MenuItem.OnMenuItemClickListener {
    private final VegaMainActivity activity;

    NewServerMenuListener(VegaMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.startCreateServer();
        return true;
    }
}
