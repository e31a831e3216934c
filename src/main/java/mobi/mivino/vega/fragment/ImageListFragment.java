package mobi.mivino.vega.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.server.VegaServerConnection.EntryInfo;
import mobi.mivino.vega.util.VegaStrings;

/**
 * Lists an image folder of the session's connection (subfolders and images with their
 * thumbnails, in the server's order for the sort) and reports to its activity, an
 * ImageListListener. Arguments: "path" (the folder it opens on; going back from there finishes
 * the activity) and "sort".
 */
public class ImageListFragment extends ListFragment {

    private final ArrayList<Item> shown = new ArrayList<Item>();
    private ArrayList<Item> items = new ArrayList<Item>();
    private ArrayAdapter<Item> adapter;
    private ImageListListener listener;
    private AsyncTask<?, ?, ?> task;
    private String top, path, sort, filter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (ImageListListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        top = getArguments().getString("path");
        sort = getArguments().getString("sort");
        setListAdapter(adapter = new ArrayAdapter<Item>(getActivity(), R.layout.item_image, R.id.text_title, shown) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                view = super.getView(position, view, parent);
                Item item = getItem(position);
                ImageView image = (ImageView) view.findViewById(R.id.image);
                if (item.entry.isFolder())
                    image.setImageResource(R.drawable.icon_folder_image);
                else
                    image.setImageBitmap(item.thumb);
                return view;
            }
        });
        setPath(top);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        EntryInfo e = shown.get(position).entry;
        if (e.isFolder())
            listener.onPathChanged(this, e.path);
        else
            listener.onImageOpened(this, e.path, e.extra == null || e.extra.url.length() == 0 ? null : e.extra.url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (task != null)
            task.cancel(false);
        listener.onDismissed(this);
    }

    public void setPath(String path) {
        load(path, null, 0, 0);
    }

    /** Lists the folder again, keeping the rows in view. */
    public void refresh() {
        ListView list = getListView();
        load(path, null, list.getFirstVisiblePosition(), list.getChildCount());
    }

    public void reload() {
        load(path, null, 0, 0);
    }

    /** Lists the parent folder; at the folder it opened on (or a top folder) finishes the activity. */
    public void goBack() {
        int i = path.lastIndexOf('/');
        if (path.equals(top) || i <= 0)
            getActivity().finish();
        else
            load(path.substring(0, i), path, 0, 0);
    }

    public String getCurrentPath() {
        return path;
    }

    /** The server paths of the images shown. */
    public ArrayList<String> getImagePaths() {
        ArrayList<String> paths = new ArrayList<String>();
        for (Item item : shown)
            if (!item.entry.isFolder())
                paths.add(item.entry.path);
        return paths;
    }

    /** Sets the order of the next listings. */
    public void sortBy(String sort) {
        this.sort = sort;
    }

    public String getSortOrder() {
        return sort;
    }

    /** Shows only the rows whose name contains filter (any case); null shows all. */
    public void applyFilter(String filter) {
        this.filter = filter == null ? null : filter.toLowerCase();
        show();
    }

    public void search(String pattern) {
        applyFilter(pattern);
    }

    /** A search starts, or ends, on all the rows. */
    public void setSearchMode(boolean on) {
        applyFilter(null);
    }

    private void show() {
        shown.clear();
        for (Item item : items)
            if (filter == null || item.name.toLowerCase().contains(filter))
                shown.add(item);
        adapter.notifyDataSetChanged();
    }

    private void load(String path, String keep, int first, int count) {
        if (task != null)
            task.cancel(false);
        this.path = path;
        listener.onPathSelected(this, path);
        task = new AsyncTask<String, Void, ArrayList<Item>>() {
            @Override
            protected void onPreExecute() {
                listener.onLoadStarted(ImageListFragment.this);
            }

            @Override
            protected ArrayList<Item> doInBackground(String... path) {
                ArrayList<Item> list = new ArrayList<Item>();
                try {
                    for (EntryInfo e : VegaSession.getInstance().getConnection().list(path[0], "image", sort))
                        list.add(new Item(e));
                } catch (Exception e) {
                    return null;
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<Item> result) {
                task = null;
                listener.onCountChanged(ImageListFragment.this, result == null ? -1 : result.size());
                if (result == null)
                    return;
                items = result;
                show();
                if (count > 0) {
                    listener.onRangeSelected(ImageListFragment.this, first, count);
                } else {
                    // The row of keep (the folder just left), else the first.
                    int i = shown.size();
                    while (--i > 0 && !shown.get(i).entry.path.equals(keep))
                        ;
                    listener.onImageSelected(ImageListFragment.this, Math.max(i, 0));
                }
            }
        }.execute(path);
    }

    private static class Item {
        final EntryInfo entry;
        final String name;
        final Bitmap thumb;

        Item(EntryInfo entry) {
            this.entry = entry;
            name = VegaStrings.forFileName(entry.name, entry.isFolder());
            byte[] image = entry.extra == null ? null : entry.extra.image;
            thumb = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
