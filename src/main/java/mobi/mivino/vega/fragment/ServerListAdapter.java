/*
 * Lists ServerInfo entries from a list that it reads again through the Supplier on every count and
 * every lookup. Row ids are simply positions. SavedServerAdapter subclasses it with its own source
 * list and its own rows.
 */
package mobi.mivino.vega.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.function.Supplier;

import mobi.mivino.vega.R;
import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;

/** The rows of a VegaLocalServerList: the name, and the local address when known. */
class ServerListAdapter extends BaseAdapter {
    private final Supplier<List<?>> servers;

    ServerListAdapter(VegaLocalServerList fragment) {
        this(() -> fragment.servers);
    }

    /** Over the list servers gives at each call: its owner may replace it. */
    ServerListAdapter(Supplier<List<?>> servers) {
        this.servers = servers;
    }

    @Override
    public int getCount() {
        return servers.get().size();
    }

    @Override
    public Object getItem(int position) {
        // Items come back untyped and getView casts each one to ServerInfo, so the list must hold
        // only ServerInfo.
        return servers.get().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server, parent, false);
        ServerInfo server = (ServerInfo) getItem(position);
        String text = parent.getContext().getString(R.string.desc_add_local_server);
        // A null address and an empty address both leave the plain description; with an address a,
        // the text becomes the description followed by " (a)".
        if (server.local_address != null && server.local_address.length() > 0)
            text += " (" + server.local_address + ")";
        ((TextView) view.findViewById(R.id.text_title)).setText(server.name);
        ((TextView) view.findViewById(R.id.text_description)).setText(text);
        return view;
    }
}
