package mobi.mivino.vega.activity;

import android.view.MotionEvent;
import android.view.View;

/**
 * The video player's backward button: pressed, it steps back 15 s (repeating while held);
 * released, the server shows the reached time.
 */
class BackwardTouchListener implements View.OnTouchListener {

    private final VegaVideoPlayActivity activity;
    private final int step;

    BackwardTouchListener(VegaVideoPlayActivity activity) {
        this(activity, -15000);
    }

    BackwardTouchListener(VegaVideoPlayActivity activity, int step) {
        this.activity = activity;
        this.step = step;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
            activity.seekWithOsd(step);
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            activity.endRepeatSeek();
        return false;
    }
}
