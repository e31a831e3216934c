package mobi.mivino.vega.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.function.Function;

import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.server.VegaServerConnection.EntryInfo;
import mobi.mivino.vega.util.VegaStrings;

/**
 * Base of ImageListFragment, MusicListFragment and VideoListFragment: a folder of the session's
 * connection listed by a task, its rows filtered by name. Arguments: "path" (the folder it opens
 * on) and "sort".
 */
public abstract class FolderListFragment<I extends FolderListFragment.Item> extends ListFragment {

    final ArrayList<I> shown = new ArrayList<I>();
    ArrayList<I> items = new ArrayList<I>();
    ArrayAdapter<I> adapter;
    AsyncTask<?, ?, ?> task;
    String top, path, sort, filter;

    /** The adapter over shown. */
    abstract ArrayAdapter<I> newAdapter();

    /** Lists path; after, brings the row of keep (else the first) into view, or the count rows from first if count > 0. */
    abstract void load(String path, String keep, int first, int count);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        top = getArguments().getString("path");
        sort = getArguments().getString("sort");
        setListAdapter(adapter = newAdapter());
        load(top, null, 0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (task != null)
            task.cancel(false);
    }

    /** Lists the folder again, keeping the rows in view. */
    public void reload(boolean force) {
        ListView list = getListView();
        load(path, null, list.getFirstVisiblePosition(), list.getChildCount());
    }

    /** Lists the parent folder with the folder left in view; false at the folder it opened on (or a top folder). */
    boolean up() {
        int i = path.lastIndexOf('/');
        if (path.equals(top) || i <= 0)
            return false;
        load(path.substring(0, i), path, 0, 0);
        return true;
    }

    public String getCurrentPath() {
        return path;
    }

    public String getSort() {
        return sort;
    }

    /** Sets the order of the next listings. */
    public void setSort(String sort) {
        this.sort = sort;
    }

    /** Shows only the rows whose name contains text (any case); null shows all. */
    public void filter(String text) {
        filter = text == null ? null : text.toLowerCase();
        shown.clear();
        for (I item : items)
            if (filter == null || item.name.toLowerCase().contains(filter))
                shown.add(item);
        adapter.notifyDataSetChanged();
    }

    /** The rows of path of type, in the server's order for the sort; null if the listing failed. */
    ArrayList<I> list(String path, String type, Function<EntryInfo, I> row) {
        ArrayList<I> list = new ArrayList<I>();
        try {
            for (EntryInfo e : VegaSession.getInstance().getConnection().list(path, type, sort))
                list.add(row.apply(e));
        } catch (Exception e) {
            return null;
        }
        return list;
    }

    /** Shows rows (filtered); returns the row of keep, else 0. */
    int show(ArrayList<I> rows, String keep) {
        items = rows;
        filter(filter);
        int i = shown.size();
        while (--i > 0 && !shown.get(i).entry.path.equals(keep))
            ;
        return Math.max(i, 0);
    }

    static class Item {
        final EntryInfo entry;
        final String name;

        Item(EntryInfo entry) {
            this.entry = entry;
            name = VegaStrings.forFileName(entry.name, entry.isFolder());
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
