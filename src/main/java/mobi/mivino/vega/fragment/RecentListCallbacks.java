package mobi.mivino.vega.fragment;

import android.support.v4.app.Fragment;

/** What RecentListFragment reports to its activity. */
public interface RecentListCallbacks {

    void onSelectionChanged(Fragment fragment, int index);

    /** A recent video was tapped. */
    void onRecentSelected(Fragment fragment, String path);

    void onLoadStarted(Fragment fragment);

    /** count: the videos listed. */
    void onLoadFinished(Fragment fragment, int count);
}
