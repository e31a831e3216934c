/*
 * Receives broadcasts for the video player and pauses playback through togglePlayPause(false), but
 * only when the action is ACTION_SCREEN_OFF; any other action is ignored.
 */
package mobi.mivino.vega.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The video player pauses when the screen goes off. */
class ScreenOffReceiver extends BroadcastReceiver {

    private final VegaVideoPlayActivity activity;

    ScreenOffReceiver(VegaVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            activity.togglePlayPause(false);
    }
}
