package mobi.mivino.vega.fragment;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import mobi.mivino.vega.server.VegaServerRegistry;

/**
 * Opens the discovery off the main thread, unless one was kept, and listens to it. Without a
 * discovery the list stays empty.
 */
class LocalServerLoadTask extends AsyncTask<Void, Void, Void> {
    private final VegaLocalServerList fragment;

    LocalServerLoadTask(VegaLocalServerList fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        fragment.listener.onLoadStarted(fragment);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (fragment.discovery == null)
                fragment.discovery = new VegaServerRegistry.Discovery();
            fragment.discovery.addListener(fragment.changeListener);
        } catch (IOException e) {
            Log.w("vega", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        fragment.listener.onLoadFinished(fragment, fragment.servers.size());
        fragment.adapter.notifyDataSetChanged();
    }

    /** Cancelled in onStop: the host, if still attached, stops showing the search. */
    @Override
    protected void onCancelled() {
        if (fragment.listener != null)
            fragment.listener.onLoadFinished(fragment, fragment.servers.size());
    }
}
