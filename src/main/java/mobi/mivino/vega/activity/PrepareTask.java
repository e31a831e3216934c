/*
 * Runs one prepare of the player's video in three steps: onPreExecute hides the controls, shows
 * the ad and schedules the spinner; doInBackground calls prepareVideo with the player's settings;
 * onPostExecute stores the returned stream, duration and start time and plays, or else falls back
 * to the onCancelled cleanup and the load error. Each ending removes the delayed spinner message.
 */
package mobi.mivino.vega.activity;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.io.IOException;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.server.VegaServerConnection.VideoPlayInfo;
import mobi.mivino.vega.util.VegaMediaUtils;

/**
 * Asks the server to prepare the player's video from its start position (prepareVideo), then
 * plays the returned stream from the time the server gives; on failure, the video-fail dialog.
 * The spinner shows only if the server takes over 750 ms.
 */
class PrepareTask extends AsyncTask<Void, Void, VideoPlayInfo> {

    private final VegaVideoPlayActivity activity;

    PrepareTask(VegaVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.hideControls();
        activity.ad.showAd();
        activity.progressText.setText(R.string.msg_resolving);
        activity.handler.sendEmptyMessageDelayed(VegaVideoPlayActivity.MSG_SHOW_PROGRESS, 750);
    }

    @Override
    protected VideoPlayInfo doInBackground(Void... params) {
        VegaVideoPlayActivity a = activity;
        try {
            VegaServerConnection conn = VegaSession.getInstance().getConnection();
            // A stream scheme is chosen from the codec only for the httplive protocol; any other
            // protocol passes null.
            String scheme = "httplive".equals(a.protocol) ? VegaMediaUtils.getStreamScheme(a.codec) : null;
            // startPosition is in ms and the server takes seconds, so 90500 ms goes as 90.5; with
            // no connection the result is null, which onPostExecute treats as a failure.
            return conn == null ? null : conn.prepareVideo(a.path, a.startPosition / 1000.0, a.audioTrack, a.subtitle,
                    a.bandwidth, a.protocol, scheme, a.fastPlay, a.squarePixel, a.boostAc3);
        } catch (IOException e) {
            Log.d("vega", "prepare video", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(VideoPlayInfo info) {
        activity.handler.removeMessages(VegaVideoPlayActivity.MSG_SHOW_PROGRESS);
        if (info != null) {
            activity.mediaItem = info;
            activity.streamUrl = info.url;
            // The server's seconds become ms and are truncated, so a duration of 3725.4 s gives
            // 3725400.
            activity.duration = (int) (info.duration * 1000);
            activity.progressText.setText(R.string.msg_preparing);
            activity.startPlaybackAt((int) (info.time * 1000));
        } else {
            // Reuses the cancel cleanup, so the spinner message, the ad and the progress view are
            // cleared before the error shows.
            onCancelled();
            activity.showLoadError();
        }
    }

    @Override
    protected void onCancelled() {
        activity.handler.removeMessages(VegaVideoPlayActivity.MSG_SHOW_PROGRESS);
        activity.ad.hideAd();
        activity.progressView.setVisibility(View.GONE);
    }
}
