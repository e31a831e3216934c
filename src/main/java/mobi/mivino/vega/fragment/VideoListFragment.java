package mobi.mivino.vega.fragment;

import android.app.Activity;
import android.os.AsyncTask;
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
 * dimensions), asked for file by file after the listing;
 * reported to its activity, a VideoListListener. Arguments: "path" (the folder it opens on; going
 * up from there asks the activity to exit) and "sort". While a search is on, the rows are
 * filtered by name and a folder tapped is reported as the search's result.
 */
public class VideoListFragment extends FolderListFragment<VideoListFragment.Item> {

    private VideoListListener listener;
    private boolean searching;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (VideoListListener) activity;
    }

    @Override
    ArrayAdapter<Item> newAdapter() {
        return new ArrayAdapter<Item>(getActivity(), 0, shown) {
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
        };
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
        if (!up())
            listener.onExitRequested(this);
    }

    public String getPath() {
        return path;
    }

    /** Lists the folder again in this order. */
    @Override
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

    public void filterByName(String text) {
        filter(text);
    }

    public void beginSearch() {
        searching = true;
    }

    public void endSearch() {
        searching = false;
        filterByName(null);
    }

    @Override
    void load(String path, String keep, int first, int count) {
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
                ArrayList<Item> list = list(path, "video", Item::new);
                if (list == null)
                    return null;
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
                int i = show(new ArrayList<Item>(Arrays.asList(rows)), keep);
                if (count > 0)
                    listener.onRangeChanged(VideoListFragment.this, first, count);
                else
                    listener.onSelectionChanged(VideoListFragment.this, i);
            }

            @Override
            protected void onPostExecute(ArrayList<Item> result) {
                task = null;
                adapter.notifyDataSetChanged();
                listener.onLoadFinished(VideoListFragment.this, result == null ? -1 : result.size());
            }
        }.execute();
    }

    static class Item extends FolderListFragment.Item {
        boolean audio;
        String time, dims;
        byte[] image;

        Item(EntryInfo entry) {
            super(entry);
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
