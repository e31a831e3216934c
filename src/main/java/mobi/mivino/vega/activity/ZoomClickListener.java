package mobi.mivino.vega.activity;

import android.view.View;

/** The video player's zoom button: the next zoom mode. */
class ZoomClickListener implements View.OnClickListener {

    private final VegaVideoPlayActivity activity;

    ZoomClickListener(VegaVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.cycleZoom();
    }
}
