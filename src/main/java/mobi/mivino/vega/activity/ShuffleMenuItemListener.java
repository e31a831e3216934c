/*
 * Forwards a click on the music list's Shuffle menu item to playShuffle, and returns true so the
 * menu treats the click as handled.
 */
package mobi.mivino.vega.activity;

import android.view.MenuItem;

/** The music list's Shuffle item. */
class ShuffleMenuItemListener implements MenuItem.OnMenuItemClickListener {

    private final VegaMusicListActivity activity;

    ShuffleMenuItemListener(VegaMusicListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.playShuffle();
        return true;
    }
}
