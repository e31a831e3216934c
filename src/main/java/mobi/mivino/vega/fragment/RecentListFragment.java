package mobi.mivino.vega.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.util.VegaStrings;

/**
 * The server's recent videos: the paths of its history of media records (VegaSession), newest
 * first, each with its folder; reported to its activity, a RecentListCallbacks. Optional
 * arguments: "layout" (the list's layout, with an @android:id/list) and "item_layout" (a row with
 * image, text_title and text_description).
 */
public class RecentListFragment extends ListFragment {

    private final ArrayList<String> paths = new ArrayList<String>();
    private RecentListCallbacks listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (RecentListCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = getArguments() == null ? 0 : getArguments().getInt("layout");
        return layout == 0 ? super.onCreateView(inflater, container, savedInstanceState) : inflater.inflate(layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int item = getArguments() == null ? 0 : getArguments().getInt("item_layout");
        setListAdapter(new ArrayAdapter<String>(getActivity(), item == 0 ? R.layout.item_folder : item, R.id.text_title, paths) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                view = super.getView(position, view, parent);
                String path = getItem(position);
                ((TextView) view.findViewById(R.id.text_title)).setText(VegaStrings.forFileName(path, false));
                ((TextView) view.findViewById(R.id.text_description)).setText(path.substring(0, path.lastIndexOf('/') + 1));
                view.findViewById(R.id.image).setBackgroundResource(R.drawable.bg_default_preview);
                return view;
            }
        });
    }

    /** Lists the history on every start: coming back, it may have grown. */
    @Override
    public void onStart() {
        super.onStart();
        reload();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        listener.onRecentSelected(this, paths.get(position));
    }

    /** Lists the history again. */
    public void reload() {
        listener.onLoadStarted(this);
        paths.clear();
        for (String path : VegaSession.getInstance().loadMediaPrefsList(getActivity()))
            if (path.length() > 0)
                paths.add(0, path);
        ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
        listener.onLoadFinished(this, paths.size());
    }

    public ArrayList<String> getPaths() {
        return paths;
    }

    /** Opens the video's information, with the recent videos as its list. */
    public void open(String path) {
        getActivity().startActivity(new Intent("mobi.mivino.vega.action.VIEW_INFO").setPackage(getActivity().getPackageName())
                .putExtra("path", path).putExtra("list", paths.toArray(new String[paths.size()])));
    }

    /** Forgets the video's record, or every one when path is null, and lists again. */
    public void clearEntries(String path) {
        VegaSession session = VegaSession.getInstance();
        SharedPreferences.Editor edit = session.getConnectionPrefs(getActivity()).edit();
        ArrayList<String> kept = new ArrayList<String>();
        for (String p : session.loadMediaPrefsList(getActivity()))
            if (path == null || p.equals(path))
                edit.remove("path." + p);
            else
                kept.add(p);
        edit.putString("history", TextUtils.join("|", kept)).commit();
        reload();
    }
}
