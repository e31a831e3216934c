package mobi.mivino.vega.activity;

import mobi.mivino.vega.util.VegaSystemUI;

/** The video player: when the system bars come back (a touch the player did not see), so do its controls. */
class LayoutListener implements VegaSystemUI.OnVisibilityChangeListener {

    private final VegaVideoPlayActivity activity;

    LayoutListener(VegaVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(boolean visible) {
        if (visible)
            activity.showControls();
    }
}
