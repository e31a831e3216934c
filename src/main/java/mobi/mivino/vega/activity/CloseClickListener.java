package mobi.mivino.vega.activity;

import android.view.View;

/** The video player's close button (onPause saves the position and closes the video on the server). */
class CloseClickListener implements View.OnClickListener {

    private final VegaVideoPlayActivity activity;

    CloseClickListener(VegaVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
