package mobi.mivino.vega.activity;

import android.view.View;

/** The video player's play button: plays or pauses. */
class PlayClickListener implements View.OnClickListener {

    private final VegaVideoPlayActivity activity;

    PlayClickListener(VegaVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.togglePlayback();
    }
}
