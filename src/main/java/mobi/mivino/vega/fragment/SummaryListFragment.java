/*
 * Lists the server's top folders in the background and shows each with its name, a count and an
 * icon chosen by its type. reload fetches "/" with the "media" option from the session's
 * connection, replaces the rows only on success and reports start and finish to the host. Both
 * taps and selectCategory end in onFolderSelected: a tap passes the folder's own path,
 * selectCategory the path it was given.
 */
package mobi.mivino.vega.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.server.VegaServerConnection.EntryInfo;
import mobi.mivino.vega.util.VegaStrings;

/**
 * The server's folder categories (its top folders, listed with media "media"), as the server
 * screen shows them; reported to its activity, a ServerFragmentListener. It lists when
 * reload() is called, which the activity does once it is logged in.
 */
public class SummaryListFragment extends ListFragment {

    /**
     * This is the adapter's backing list, so it is changed in place and notifyDataSetChanged
     * follows each change.
     */
    private final ArrayList<EntryInfo> folders = new ArrayList<EntryInfo>();
    private ServerFragmentListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (ServerFragmentListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new ArrayAdapter<EntryInfo>(getActivity(), R.layout.item_folder, R.id.text_title, folders) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                view = super.getView(position, view, parent);
                EntryInfo e = getItem(position);
                // A null type counts as empty, which falls through to the video folder icon.
                String type = e.type == null ? "" : e.type;
                ((TextView) view.findViewById(R.id.text_title)).setText(VegaStrings.forFileName(e.name, e.isFolder()));
                ((TextView) view.findViewById(R.id.text_description)).setText(getResources().getQuantityString(R.plurals.item_count, (int) e.size, (int) e.size));
                view.findViewById(R.id.image).setBackgroundResource(type.startsWith("audio-") ? R.drawable.icon_folder_audio
                        : type.startsWith("image-") ? R.drawable.icon_folder_image : R.drawable.icon_folder_video);
                return view;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        EntryInfo e = folders.get(position);
        listener.onFolderSelected(this, e.type, e.path);
    }

    /** Lists the categories again. */
    public void reload() {
        new AsyncTask<Void, Void, ArrayList<EntryInfo>>() {
            @Override
            protected void onPreExecute() {
                listener.onLoadStarted(SummaryListFragment.this);
            }

            @Override
            protected ArrayList<EntryInfo> doInBackground(Void... params) {
                try {
                    return VegaSession.getInstance().getConnection().list("/", "media", null);
                } catch (Exception e) {
                    // Any exception, including one from getting the connection, becomes null, and
                    // the fragment keeps its previous rows.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<EntryInfo> result) {
                if (result != null) {
                    folders.clear();
                    folders.addAll(result);
                    ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
                }
                // Failure reports -1, while success reports the size, which is 0 for a server with
                // no folders.
                listener.onLoadFinished(SummaryListFragment.this, result == null ? -1 : result.size());
            }
        }.execute();
    }

    /** Opens the category that holds path (a folder at or below it), so the server screen can jump to the last folder. */
    public void selectCategory(String path) {
        for (EntryInfo e : folders)
            if ((path + "/").startsWith(e.path + "/")) {
                listener.onFolderSelected(this, e.type, path);
                return;
            }
    }
}
