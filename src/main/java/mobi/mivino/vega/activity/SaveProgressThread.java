package mobi.mivino.vega.activity;

import android.util.Log;

import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.server.VegaServerConnection;

/**
 * Closes the player's video on the server, off the main thread. The share watched (percent,
 * -1 unknown) has no place in the server's close request, so it goes nowhere.
 */
class SaveProgressThread extends Thread {

    private final String path;

    SaveProgressThread(VegaVideoPlayActivity activity, double percent) {
        path = activity.path;
    }

    @Override
    public void run() {
        try {
            VegaServerConnection conn = VegaSession.getInstance().getConnection();
            if (conn != null)
                conn.closeVideo(path);
        } catch (Exception e) {
            Log.d("vega", "close video", e);
        }
    }
}
