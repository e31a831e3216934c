package mobi.mivino.vega.activity;

import android.view.View;

/** The video player's next button: the next video of the list, at once; this one is kept as the last played. */
class NextClickListener implements View.OnClickListener {

    private final VegaVideoPlayActivity activity;

    NextClickListener(VegaVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.playNextVideo(true, true);
    }
}
