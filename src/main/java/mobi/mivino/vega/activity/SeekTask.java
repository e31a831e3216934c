package mobi.mivino.vega.activity;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.io.IOException;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.server.VegaServerConnection.VideoSeekInfo;
import mobi.mivino.vega.util.VegaMediaUtils;

/**
 * Asks the server for the picture at a time (seekVideo, in ms) and shows it in the player's
 * preview. Then the newest time asked for meanwhile is looked up next; with none, the play
 * button works again, and unless the setting seek_pause holds, play goes on from that time: at
 * once for a finished seek, after 2.5 s otherwise.
 */
class SeekTask extends AsyncTask<Integer, Void, VideoSeekInfo> {

    private final VegaVideoPlayActivity activity;

    SeekTask(VegaVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.handler.removeMessages(VegaVideoPlayActivity.MSG_PREPARE_ONCE);
        activity.progressText.setText(R.string.msg_seeking);
        activity.progressView.setVisibility(View.VISIBLE);
        activity.playButton.setEnabled(false);
    }

    @Override
    protected VideoSeekInfo doInBackground(Integer... ms) {
        try {
            VegaServerConnection conn = VegaSession.getInstance().getConnection();
            return conn == null ? null : conn.seekVideo(activity.path, ms[0] / 1000.0);
        } catch (IOException e) {
            Log.d("vega", "seek video", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(VideoSeekInfo info) {
        VegaMediaUtils.setImageFromBytes(activity.thumbnailView, info != null ? info.image : null, R.drawable.bg_default_preview);
        if (activity.pendingSeek < 0) {
            onCancelled();
            if (!activity.seekPause)
                activity.handler.sendEmptyMessageDelayed(VegaVideoPlayActivity.MSG_PREPARE_ONCE, activity.seekImmediately ? 0 : 2500);
        } else
            activity.handler.sendEmptyMessage(VegaVideoPlayActivity.MSG_RUN_PENDING_SEEK);
    }

    @Override
    protected void onCancelled() {
        activity.handler.removeMessages(VegaVideoPlayActivity.MSG_PREPARE_ONCE);
        activity.progressView.setVisibility(View.GONE);
        activity.playButton.setEnabled(true);
    }
}
