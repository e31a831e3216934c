/*
 * Reuses ServerListAdapter's counting and lookup over VegaSavedServerList's servers but draws its
 * own rows. Each row's arrow area forwards its click to the fragment, which shows that server's
 * context menu.
 */
package mobi.mivino.vega.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mobi.mivino.vega.R;
import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;
import mobi.mivino.vega.util.VegaStrings;

/** The rows of a VegaSavedServerList: name and address; the row's arrow opens its menu. */
class SavedServerAdapter extends ServerListAdapter {
    private final VegaSavedServerList fragment;

    SavedServerAdapter(VegaSavedServerList fragment) {
        // The lambda reads fragment.servers on each call rather than capturing the list once.
        super(() -> fragment.servers);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_popup, parent, false);
            // The click listener is attached only when a row is inflated; recycled rows keep it,
            // and it hands the arrow's own view to the fragment.
            view.findViewById(R.id.area_more).setOnClickListener(v -> fragment.showContextMenu(v));
        }
        ServerInfo server = (ServerInfo) getItem(position);
        ((TextView) view.findViewById(R.id.text_title)).setText(server.name);
        ((TextView) view.findViewById(R.id.text_description)).setText(VegaStrings.forServerDescription(parent.getContext(), server));
        return view;
    }
}
