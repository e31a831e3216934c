/*
 * Forwards a click on the music list's Now playing menu item to openPlaylist, and returns true so
 * the menu treats the click as handled.
 */
package mobi.mivino.vega.activity;

import android.view.MenuItem;

/** The music list's Now playing item. */
class PlayingMenuItemListener implements MenuItem.OnMenuItemClickListener {

    private final VegaMusicListActivity activity;

    PlayingMenuItemListener(VegaMusicListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.openPlaylist();
        return true;
    }
}
