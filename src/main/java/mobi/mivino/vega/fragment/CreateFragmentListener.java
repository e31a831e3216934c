package mobi.mivino.vega.fragment;

import android.support.v4.app.Fragment;

import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;

/** Host of a VegaLocalServerList: told the server picked, and when the search starts and ends. */
public interface CreateFragmentListener {
    void onServerCreated(Fragment fragment, ServerInfo server);

    void onLoadStarted(Fragment fragment);

    void onLoadFinished(Fragment fragment, int count);
}
