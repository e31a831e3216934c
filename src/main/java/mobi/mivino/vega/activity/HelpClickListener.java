package mobi.mivino.vega.activity;

import android.view.View;

/** The video player's help button: the gestures and buttons, in a popup. */
class HelpClickListener implements View.OnClickListener {

    private final VegaVideoPlayActivity activity;

    HelpClickListener(VegaVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showHelpOverlay();
    }
}
