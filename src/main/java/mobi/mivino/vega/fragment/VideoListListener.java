package mobi.mivino.vega.fragment;

import android.support.v4.app.Fragment;

/** What VideoListFragment reports to its activity. */
public interface VideoListListener {

    /** The row to bring into view. */
    void onSelectionChanged(Fragment fragment, int index);

    /** The rows to keep in view after a reload. */
    void onRangeChanged(Fragment fragment, int start, int count);

    /** A folder was tapped while searching. */
    void onResultSelected(Fragment fragment, String path);

    /** Going up from the folder the list opened on. */
    void onExitRequested(Fragment fragment);

    void onVideoSelected(Fragment fragment, String path);

    void onLoadStarted(Fragment fragment);

    /** count: the rows listed, or below 0 when the listing failed. */
    void onLoadFinished(Fragment fragment, int count);

    void onPathChanged(Fragment fragment, String path);
}
