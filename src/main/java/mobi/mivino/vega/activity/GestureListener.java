package mobi.mivino.vega.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import mobi.mivino.vega.R;
import mobi.mivino.vega.util.VegaStrings;

/**
 * The video player's one-finger gestures: a tap shows or hides the controls; a drag, by its
 * first direction, seeks (horizontal: the screen's width is 2 minutes; the server shows the
 * time reached on lift) or sets the brightness (vertical, left half) or the volume (right half),
 * the screen's height being the whole range.
 */
class GestureListener extends GestureDetector.SimpleOnGestureListener {

    private final VegaVideoPlayActivity activity;

    GestureListener(VegaVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        activity.toggleControls();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        VegaVideoPlayActivity a = activity;
        if (e1 == null || e2.getPointerCount() > 1)
            return false;
        View screen = a.getWindow().getDecorView();
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        if (a.touchMode == 0) {
            if (Math.abs(dx) > Math.abs(dy)) {
                if (a.mediaItem == null)
                    return false;
                a.touchMode = 3;
                a.beginSeek();
                a.gestureStart = a.startPosition;
                a.showTitleInfo(VegaStrings.forFileName(a.path, false));
            } else {
                a.touchMode = e1.getX() < screen.getWidth() / 2 ? 1 : 2;
                a.gestureLevel = a.touchMode == 1 ? a.getScreenBrightness() : a.getVolumeFraction();
            }
        }
        if (a.touchMode == 3) {
            a.seekBy(a.gestureStart + Math.round(dx * 120000 / screen.getWidth()) - a.startPosition, true);
            a.showStatus(R.drawable.help_seek, a.duration > 0 ? (float) a.startPosition / a.duration : 0,
                    VegaStrings.forTime(a.startPosition / 1000.0));
        } else if (a.touchMode == 1 || a.touchMode == 2) {
            float level = a.gestureLevel - dy / screen.getHeight();
            level = a.touchMode == 1 ? a.setScreenBrightness(level) : a.setVolumeFraction(level);
            a.showStatus(a.touchMode == 1 ? R.drawable.help_brightness : R.drawable.help_volume, level,
                    Math.round(level * 100) + "%");
        }
        return true;
    }
}
