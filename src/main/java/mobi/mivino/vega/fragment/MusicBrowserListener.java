package mobi.mivino.vega.fragment;

import android.support.v4.app.Fragment;

/** What MusicListFragment reports to its activity. */
public interface MusicBrowserListener {

    /** After a listing: the row to bring into view (the one just left, else the first). */
    void onSelectionChanged(Fragment fragment, int index);

    /** After a reload: the rows that were in view. */
    void onRangeChanged(Fragment fragment, int start, int count);

    /** The folder should be listed again. */
    void onRefreshRequested(Fragment fragment);

    /** A subfolder was tapped. */
    void onPathRequested(Fragment fragment, String path);

    void onLoadStarted(Fragment fragment);

    /** The folder being listed now. */
    void onPathChanged(Fragment fragment, String path);

    /** A listing ended with count rows; -1 if it failed. */
    void onLoadFinished(Fragment fragment, int count);

    /** A track was tapped. */
    void onMusicSelected(Fragment fragment, String path);
}
