package mobi.mivino.vega.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import mobi.mivino.vega.R;
import mobi.mivino.vega.server.VegaServerConnection.EntryInfo;

/**
 * Lists an image folder of the session's connection (subfolders and images with their
 * thumbnails, in the server's order for the sort) and reports to its activity, an
 * ImageListListener. Arguments: "path" (the folder it opens on; going back from there finishes
 * the activity) and "sort".
 */
public class ImageListFragment extends FolderListFragment<ImageListFragment.Item> {

    private ImageListListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (ImageListListener) activity;
    }

    @Override
    ArrayAdapter<Item> newAdapter() {
        return new ArrayAdapter<Item>(getActivity(), R.layout.item_image, R.id.text_title, shown) {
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
        };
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
        listener.onDismissed(this);
    }

    public void setPath(String path) {
        load(path, null, 0, 0);
    }

    /** Lists the folder again, keeping the rows in view. */
    public void refresh() {
        reload(true);
    }

    public void reload() {
        load(path, null, 0, 0);
    }

    /** Lists the parent folder; at the folder it opened on (or a top folder) finishes the activity. */
    public void goBack() {
        if (!up())
            getActivity().finish();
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

    public void applyFilter(String filter) {
        filter(filter);
    }

    public void search(String pattern) {
        filter(pattern);
    }

    /** A search starts, or ends, on all the rows. */
    public void setSearchMode(boolean on) {
        filter(null);
    }

    @Override
    void load(String path, String keep, int first, int count) {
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
                return list(path[0], "image", Item::new);
            }

            @Override
            protected void onPostExecute(ArrayList<Item> result) {
                task = null;
                listener.onCountChanged(ImageListFragment.this, result == null ? -1 : result.size());
                if (result == null)
                    return;
                int i = show(result, keep);
                if (count > 0)
                    listener.onRangeSelected(ImageListFragment.this, first, count);
                else
                    listener.onImageSelected(ImageListFragment.this, i);
            }
        }.execute(path);
    }

    static class Item extends FolderListFragment.Item {
        final Bitmap thumb;

        Item(EntryInfo entry) {
            super(entry);
            byte[] image = entry.extra == null ? null : entry.extra.image;
            thumb = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
        }
    }
}
