package mobi.mivino.vega.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaMusicPlayService;
import mobi.mivino.vega.server.VegaServerConnection.EntryInfo;
import mobi.mivino.vega.util.VegaStrings;

/**
 * Lists a music folder of the session's connection (subfolders, then tracks with their length, in
 * the server's order for the sort) and reports to its activity, a MusicBrowserListener. While
 * started it watches VegaMusicPlayService, if that runs, and reports its folder to the activity as
 * a MusicPlayerListener. Arguments: "path" (the folder it opens on; going up from there finishes
 * the activity) and "sort".
 */
public class MusicListFragment extends FolderListFragment<FolderListFragment.Item> implements ServiceConnection, VegaMusicPlayService.Listener {

    private MusicBrowserListener listener;
    private VegaMusicPlayService.Interface intf;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (MusicBrowserListener) activity;
    }

    @Override
    ArrayAdapter<Item> newAdapter() {
        return new ArrayAdapter<Item>(getActivity(), R.layout.item_music_file, R.id.text_title, shown) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                view = super.getView(position, view, parent);
                EntryInfo e = getItem(position).entry;
                ((ImageView) view.findViewById(R.id.image)).setImageResource(e.isFolder() ? R.drawable.icon_folder_audio : R.drawable.bg_default_album);
                ((TextView) view.findViewById(R.id.text_duration)).setText(e.extra == null ? "" : VegaStrings.forTime(e.extra.duration));
                ((TextView) view.findViewById(R.id.text_description)).setText(e.isFolder()
                        ? getResources().getQuantityString(R.plurals.item_count, (int) e.size, (int) e.size) : e.extra == null ? "" : e.extra.artist);
                return view;
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Flags 0: only a service that runs already is watched.
        getActivity().bindService(new Intent(getActivity(), VegaMusicPlayService.class), this, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (intf != null)
            intf.removeListener(this);
        intf = null;
        getActivity().unbindService(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        EntryInfo e = shown.get(position).entry;
        if (e.isFolder())
            listener.onPathRequested(this, e.path);
        else
            listener.onMusicSelected(this, e.path);
    }

    public void navigateTo(String path) {
        load(path, null, 0, 0);
    }

    /** Lists the parent folder; at the folder it opened on (or a top folder) finishes the activity. */
    public void navigateUp() {
        if (!up())
            getActivity().finish();
    }

    /** The first track listed, or null. */
    public String getDefaultMusicPath() {
        for (Item item : items)
            if (!item.entry.isFolder())
                return item.entry.path;
        return null;
    }

    /** Whether the service holds a track. */
    public boolean hasPlaylist() {
        return intf != null && intf.getInfo() != null;
    }

    /** Lists the folder of the service's track, with that track in view. */
    public void showPlaying() {
        String playing = intf == null ? null : intf.getPath();
        if (playing != null)
            load(playing.substring(0, playing.lastIndexOf('/')), playing, 0, 0);
    }

    public void search(String text) {
        filter(text);
    }

    /** A search starts, or ends, on all the rows. */
    public void startSearch() {
        filter(null);
    }

    public void endSearch() {
        filter(null);
    }

    @Override
    void load(String path, String keep, int first, int count) {
        if (task != null)
            task.cancel(false);
        this.path = path;
        listener.onPathChanged(this, path);
        task = new AsyncTask<String, Void, ArrayList<Item>>() {
            @Override
            protected void onPreExecute() {
                listener.onLoadStarted(MusicListFragment.this);
            }

            @Override
            protected ArrayList<Item> doInBackground(String... path) {
                return list(path[0], "audio", Item::new);
            }

            @Override
            protected void onPostExecute(ArrayList<Item> result) {
                task = null;
                listener.onLoadFinished(MusicListFragment.this, result == null ? -1 : result.size());
                if (result == null)
                    return;
                int i = show(result, keep);
                if (count > 0)
                    listener.onRangeChanged(MusicListFragment.this, first, count);
                else
                    listener.onSelectionChanged(MusicListFragment.this, i);
            }
        }.execute(path);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (binder instanceof VegaMusicPlayService.Binder) {
            intf = ((VegaMusicPlayService.Binder) binder).asInterface();
            intf.addListener(this);
            onChange(intf);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        intf = null;
    }

    @Override
    public void onChange(VegaMusicPlayService.Interface intf) {
        ((MusicPlayerListener) getActivity()).onPlaylistLoaded(this, hasPlaylist() ? intf.getInfo().audioCount : 0);
    }

    @Override
    public void onError(VegaMusicPlayService.Interface intf, int what, int extra) {
        ((MusicPlayerListener) getActivity()).onPlaylistLoaded(this, -1);
    }

    @Override
    public void onPrepared(VegaMusicPlayService.Interface intf) {
    }

    @Override
    public void onBuffering(VegaMusicPlayService.Interface intf, int percent) {
    }

    @Override
    public void onUpdate(VegaMusicPlayService.Interface intf, boolean playing, int ms) {
    }

    @Override
    public void onComplete(VegaMusicPlayService.Interface intf) {
    }
}
