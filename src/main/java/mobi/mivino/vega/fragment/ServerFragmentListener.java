package mobi.mivino.vega.fragment;

import android.support.v4.app.Fragment;

/** What SummaryListFragment reports to its activity. */
public interface ServerFragmentListener {

    void onSelectionChanged(Fragment fragment, int index);

    /** A folder category was tapped: its type ("video-folder", ...) and the path to open. */
    void onFolderSelected(Fragment fragment, String type, String path);

    void onLoadStarted(Fragment fragment);

    /** count: the rows listed, or below 0 when the listing failed. */
    void onLoadFinished(Fragment fragment, int count);
}
