package mobi.mivino.vega.activity;

import android.view.MotionEvent;
import android.view.View;

/** The video player's seek bar: a touch keeps the controls up (drops a pending hide); the bar handles the rest. */
class SeekTouchListener implements View.OnTouchListener {

    private final VegaVideoPlayActivity activity;

    SeekTouchListener(VegaVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        activity.handler.removeMessages(VegaVideoPlayActivity.MSG_HIDE_CONTROLS);
        return false;
    }
}
