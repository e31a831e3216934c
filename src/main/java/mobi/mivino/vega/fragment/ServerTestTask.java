/*
 * Tests a server off the main thread. onPreExecute shows a progress dialog, and doInBackground
 * gets the connection for the server's type and uri, then calls hello and getInfo. onPostExecute
 * dismisses the dialog and passes the fragment either the returned info or the untested server,
 * along with the position it was given.
 */
package mobi.mivino.vega.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;

import mobi.mivino.vega.R;
import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;
import mobi.mivino.vega.server.VegaServerRegistry;

/**
 * Tests a server before it is saved: a server that answers hello is saved with the info it gives;
 * otherwise the user is offered to save it untested.
 */
class ServerTestTask extends AsyncTask<Void, Integer, ServerInfo> {
    private final VegaSavedServerList fragment;
    private final int position;
    private final ServerInfo server;
    private ProgressDialog progress;

    ServerTestTask(VegaSavedServerList fragment, int position, ServerInfo server) {
        this.fragment = fragment;
        this.position = position;
        this.server = server;
    }

    @Override
    protected void onPreExecute() {
        progress = ProgressDialog.show(fragment.getActivity(), fragment.getString(R.string.title_test_server),
                fragment.getString(R.string.msg_resolving));
    }

    @Override
    protected ServerInfo doInBackground(Void... params) {
        try {
            VegaServerConnection conn = VegaServerRegistry.getServer(server.type, server.uri);
            // The value 1 marks that the connection was obtained; onProgressUpdate ignores the
            // value and only switches the message from resolving to testing.
            publishProgress(1);
            conn.hello();
            return conn.getInfo();
        } catch (IOException e) {
            // Only an IOException leads to the invalid-server path; other exceptions are not
            // caught here.
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progress.setMessage(fragment.getString(R.string.msg_testing));
    }

    @Override
    protected void onPostExecute(ServerInfo info) {
        progress.dismiss();
        if (info == null)
            fragment.showInvalidServer(position, server);
        else
            fragment.storeServer(position, info);
    }
}
