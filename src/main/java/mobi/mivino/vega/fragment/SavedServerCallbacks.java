package mobi.mivino.vega.fragment;

import android.support.v4.app.Fragment;

import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;

/** Host of a VegaSavedServerList: told the server tapped, and when a server is added or removed. */
public interface SavedServerCallbacks {
    void onServerSelected(Fragment fragment, ServerInfo server);

    void onServerListChanged(Fragment fragment);
}
