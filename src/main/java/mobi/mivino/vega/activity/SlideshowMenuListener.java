/*
 * Forwards a click on the image list's Slideshow menu item to startSlideshow, and returns true so
 * the menu treats the click as handled.
 */
package mobi.mivino.vega.activity;

import android.view.MenuItem;

/** The image list's Slideshow item. */
class SlideshowMenuListener implements MenuItem.OnMenuItemClickListener {

    private final VegaImageListActivity activity;

    SlideshowMenuListener(VegaImageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.startSlideshow();
        return true;
    }
}
