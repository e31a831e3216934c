package mobi.mivino.vega.fragment;

import android.support.v4.app.Fragment;

/** What ImageListFragment reports to its activity. */
public interface ImageListListener {

    /** After a listing: the row to bring into view (the folder just left, else the first). */
    void onImageSelected(Fragment fragment, int index);

    /** After a refresh: the rows that were in view. */
    void onRangeSelected(Fragment fragment, int start, int count);

    /** A subfolder was tapped. */
    void onPathChanged(Fragment fragment, String path);

    /** An image was tapped; url is the server's url for it, or null. */
    void onImageOpened(Fragment fragment, String path, String url);

    void onLoadStarted(Fragment fragment);

    /** A listing ended with count rows; -1 if it failed. */
    void onCountChanged(Fragment fragment, int count);

    /** The folder being listed now. */
    void onPathSelected(Fragment fragment, String path);

    /** The fragment is being destroyed. */
    void onDismissed(Fragment fragment);
}
