package mobi.mivino.vega.activity;

import android.os.AsyncTask;
import android.util.Log;

import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.server.VegaServerConnection;

/**
 * After a player error: closes the video's stream on the server, then offers the software
 * decoder (true: the compatibility question) or says the video failed.
 */
class RetryTask extends AsyncTask<Boolean, Void, Boolean> {

    private final VegaVideoPlayActivity activity;

    RetryTask(VegaVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Boolean... codecSwitch) {
        try {
            VegaServerConnection conn = VegaSession.getInstance().getConnection();
            if (conn != null)
                conn.closeVideo(activity.path);
        } catch (Exception e) {
            Log.d("vega", "close video", e);
        }
        return codecSwitch[0];
    }

    @Override
    protected void onPostExecute(Boolean codecSwitch) {
        if (codecSwitch)
            activity.showCompatibilityDialog();
        else
            activity.showLoadError();
    }
}
