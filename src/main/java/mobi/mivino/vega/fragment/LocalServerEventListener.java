package mobi.mivino.vega.fragment;

import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;
import mobi.mivino.vega.server.VegaServerRegistry.ServerListener;

/** Passes the discovery's news from its thread to the list's handler: 1 found or changed, 2 gone. */
class LocalServerEventListener implements ServerListener {
    private final VegaLocalServerList fragment;

    LocalServerEventListener(VegaLocalServerList fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServerUpdated(ServerInfo info) {
        fragment.handler.obtainMessage(1, info).sendToTarget();
    }

    @Override
    public void onServerRemoved(ServerInfo info) {
        fragment.handler.obtainMessage(2, info).sendToTarget();
    }
}
