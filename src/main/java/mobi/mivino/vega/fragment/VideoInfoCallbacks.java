package mobi.mivino.vega.fragment;

import android.support.v4.app.Fragment;

/** What VideoInfoFragment reports to its activity. */
public interface VideoInfoCallbacks {

    /** The video's saved resume position (seconds) changed while it was away, as after playing it. */
    void onPositionChanged(Fragment fragment, double position);

    /** Another video is shown. */
    void onPathChanged(Fragment fragment, String path);

    void onLoadStarted(Fragment fragment);

    /** count: 1 when the video's information came, below 0 when it failed. */
    void onLoadFinished(Fragment fragment, int count);
}
