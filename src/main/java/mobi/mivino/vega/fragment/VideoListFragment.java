package mobi.mivino.vega.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.server.VegaServerConnection.EntryExtraInfo;
import mobi.mivino.vega.server.VegaServerConnection.EntryInfo;
import mobi.mivino.vega.server.VegaServerConnection.MediaInfo;
import mobi.mivino.vega.util.VegaMediaUtil;
import mobi.mivino.vega.util.VegaStrings;

/**
 * A video folder of the session's connection: its subfolders and files (videos and audio, in the
 * server's order for the sort), each file with its media information (preview, length, size,
 * dimensions), asked for file by file after the listing as the program's video list does;
 * reported to its activity, a VideoListListener. Arguments: "path" (the folder it opens on; going
 * up from there asks the activity to exit) and "sort". While a search is on, the rows are
 * filtered by name and a folder tapped is reported as the search's result.
 */
public class VideoListFragment extends ListFragment {

    private final ArrayList<Item> shown = new ArrayList<Item>();
    private ArrayList<Item> items = new ArrayList<Item>();
    private ArrayAdapter<Item> adapter;
    private VideoListListener listener;
    private AsyncTask<?, ?, ?> task;
    private String top, path, sort, filter;
    private boolean searching;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (VideoListListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        top = getArguments().getString("path");
        sort = getArguments().getString("sort");
        setListAdapter(adapter = new ArrayAdapter<Item>(getActivity(), 0, shown) {
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return getItem(position).entry.isFolder() ? 1 : 0;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                Item it = getItem(position);
                boolean folder = it.entry.isFolder();
                if (view == null)
                    view = getActivity().getLayoutInflater().inflate(folder ? R.layout.item_folder : R.layout.item_file, parent, false);
                ((TextView) view.findViewById(R.id.text_title)).setText(it.name);
                ImageView image = (ImageView) view.findViewById(R.id.image);
                if (folder) {
                    image.setBackgroundResource(R.drawable.icon_folder_video);
                    ((TextView) view.findViewById(R.id.text_description)).setText(getResources().getQuantityString(R.plurals.item_count, (int) it.entry.size, (int) it.entry.size));
                    return view;
                }
                VegaMediaUtil.loadImage(image, it.image, R.drawable.bg_default_preview);
                view.findViewById(R.id.area_description).setVisibility(it.time == null ? View.GONE : View.VISIBLE);
                view.findViewById(R.id.icon_audio).setVisibility(it.audio ? View.VISIBLE : View.GONE);
                ((TextView) view.findViewById(R.id.text_duration)).setText(it.time);
                ((TextView) view.findViewById(R.id.text_dims)).setText(it.dims);
                ((TextView) view.findViewById(R.id.text_size)).setText(VegaStrings.forSize(it.entry.size));
                return view;
            }
        });
        openPath(top);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (task != null)
            task.cancel(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        EntryInfo e = shown.get(position).entry;
        if (!e.isFolder())
            listener.onVideoSelected(this, e.path);
        else if (searching)
            listener.onResultSelected(this, e.path);
        else
            openPath(e.path);
    }

    public void openPath(String path) {
        load(path, null, 0, 0);
    }

    /** A path typed as the search. */
    public void selectPath(String path) {
        openPath(path);
    }

    /** Lists the parent folder with the folder left in view; from the folder it opened on, asks to exit. */
    public void goUp() {
        int i = path.lastIndexOf('/');
        if (path.equals(top) || i <= 0)
            listener.onExitRequested(this);
        else
            load(path.substring(0, i), path, 0, 0);
    }

    /** Lists the folder again, keeping the rows in view. */
    public void reload(boolean force) {
        ListView list = getListView();
        load(path, null, list.getFirstVisiblePosition(), list.getChildCount());
    }

    public String getPath() {
        return path;
    }

    public String getSort() {
        return sort;
    }

    /** Lists the folder again in this order. */
    public void setSort(String sort) {
        this.sort = sort;
        openPath(path);
    }

    /** The files' paths, in the list's order. */
    public ArrayList<String> getPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        for (Item it : items)
            if (!it.entry.isFolder())
                paths.add(it.entry.path);
        return paths;
    }

    /** Shows only the rows whose name contains text (any case); null shows all. */
    public void filterByTag(String text) {
        filter = text == null ? null : text.toLowerCase();
        shown.clear();
        for (Item it : items)
            if (filter == null || it.name.toLowerCase().contains(filter))
                shown.add(it);
        adapter.notifyDataSetChanged();
    }

    public void beginSearch() {
        searching = true;
    }

    public void endSearch() {
        searching = false;
        filterByTag(null);
    }

    private void load(String path, String keep, int first, int count) {
        if (task != null)
            task.cancel(false);
        this.path = path;
        listener.onPathChanged(this, path);
        task = new AsyncTask<Void, Item, ArrayList<Item>>() {
            @Override
            protected void onPreExecute() {
                listener.onLoadStarted(VideoListFragment.this);
            }

            @Override
            protected ArrayList<Item> doInBackground(Void... params) {
                VegaServerConnection conn = VegaSession.getInstance().getConnection();
                ArrayList<Item> list = new ArrayList<Item>();
                try {
                    for (EntryInfo e : conn.list(path, "video", sort))
                        list.add(new Item(e));
                } catch (Exception e) {
                    return null;
                }
                // the rows first, then each file's information as it comes
                publishProgress(list.toArray(new Item[list.size()]));
                for (Item it : list)
                    if (!isCancelled() && !it.entry.isFolder() && it.time == null)
                        try {
                            MediaInfo m = conn.getMediaInfo(it.entry.path, 0.0, "list");
                            it.set(m.video == null, m.duration, m.video == null ? 0 : m.video.width, m.video == null ? 0 : m.video.height, m.image);
                            publishProgress((Item[]) null);
                        } catch (Exception e) {
                            // the row stays without its information
                        }
                return list;
            }

            @Override
            protected void onProgressUpdate(Item... rows) {
                if (rows == null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                items = new ArrayList<Item>(Arrays.asList(rows));
                filterByTag(filter);
                if (count > 0) {
                    listener.onRangeChanged(VideoListFragment.this, first, count);
                } else {
                    // the row of keep (the folder just left), else the first
                    int i = shown.size();
                    while (--i > 0 && !shown.get(i).entry.path.equals(keep))
                        ;
                    listener.onSelectionChanged(VideoListFragment.this, Math.max(i, 0));
                }
            }

            @Override
            protected void onPostExecute(ArrayList<Item> result) {
                task = null;
                adapter.notifyDataSetChanged();
                listener.onLoadFinished(VideoListFragment.this, result == null ? -1 : result.size());
            }
        }.execute();
    }

    private static class Item {
        final EntryInfo entry;
        final String name;
        boolean audio;
        String time, dims;
        byte[] image;

        Item(EntryInfo entry) {
            this.entry = entry;
            name = VegaStrings.forFileName(entry.name, entry.isFolder());
            EntryExtraInfo x = entry.extra;
            // the server lists audio files with their information, width 0
            if (x != null && !entry.isFolder())
                set(x.width == 0, x.duration, x.width, x.height, x.image);
        }

        void set(boolean audio, double duration, int width, int height, byte[] image) {
            this.audio = audio;
            this.image = image;
            dims = audio ? "" : VegaStrings.forDims(width, height);
            time = VegaStrings.forTime(duration);
        }
    }
}
