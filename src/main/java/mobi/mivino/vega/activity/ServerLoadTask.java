package mobi.mivino.vega.activity;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.Properties;

import mobi.mivino.vega.VegaLicense;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.model.ServerVersion;
import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.server.VegaServerRegistry;
import mobi.mivino.vega.util.VegaAppUtil;

/**
 * Connects the server screen to its server and logs in:
 * a connection to another server (or none) is replaced, a private server asks for the login
 * first when nothing is remembered, a refused login asks again on the first try and says so
 * after. The server's version goes in the session's data as "server.version" (its name null
 * when the hello failed). Then the version dialogs, or the lists are loaded (MSG_REFRESH_LISTS).
 */
class ServerLoadTask extends AsyncTask<Boolean, Void, Integer> {

    private final VegaServerActivity a;

    ServerLoadTask(VegaServerActivity a) {
        this.a = a;
    }

    @Override
    protected void onPreExecute() {
        a.showLoading();
    }

    /** 1 logged in, 0 failed, -1 ask for the login, -2 login refused, -3 server too old, -4 server too new. */
    @Override
    protected Integer doInBackground(Boolean... notifyInvalid) {
        VegaSession session = a.session;
        try {
            VegaServerConnection conn = session.getConnection();
            if (conn == null || !conn.getType().equals(a.serverType) || !conn.getUri().equals(a.serverUri)) {
                // a saved server, else the one the intent names
                VegaServerConnection.ServerInfo info = session.loadServerPref(a, a.serverType, a.serverUri);
                conn = info != null ? VegaServerRegistry.getServer(a, info) : VegaServerRegistry.getServer(a.serverType, a.serverUri);
                conn.hello();
                session.setConnection(conn);
                a.restoreCredentials();
            }
            if (!conn.isPublic() && ((notifyInvalid[0] && !a.remember) || a.username.length() == 0))
                return -1;
            conn.login(a, a.username, a.password, VegaLicense.hasAdFeature(2) ? "free" : "normal");
            return 1;
        } catch (IOException e) {
            String err = String.valueOf(e.getMessage());
            // a refused login keeps the connection for the next try
            if (err.startsWith("err.auth"))
                return notifyInvalid[0] ? -1 : -2;
            session.closeConnection();
            // after Continue on the too-old warning, the server's refusal is a plain failure
            return err.equals("err.protocol.new") && !a.continueOnOld ? -3 : err.equals("err.protocol.old") ? -4 : 0;
        } catch (Exception e) {
            session.closeConnection();
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        VegaServerConnection conn = a.session.getConnection();
        a.session.setData("server.version", new ServerVersion(conn == null ? null : conn.getVersion()));
        a.hideLoading();
        if (result == -1) {
            a.showLoginDialog();
        } else if (result == -2) {
            a.showLoginFailed();
        } else if (result == -3) {
            a.checkServerVersion();
        } else if (result == -4) {
            a.showServerTooNew();
        } else if (result == 0 || conn == null) {
            a.showErrorMessage();
        } else {
            a.session.updateServerPref(a, conn.getInfo());
            Properties props = VegaAppUtil.getAppServerProperties(a);
            if (VegaAppUtil.compareAppVersion(conn.getVersion(), props.getProperty("version")) < 0)
                a.showDeprecated(props);
            a.getHandler().sendEmptyMessage(VegaServerActivity.MSG_REFRESH_LISTS);
        }
    }
}
