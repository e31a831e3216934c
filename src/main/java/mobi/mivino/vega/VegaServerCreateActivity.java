/*
 * Shows a list whose first two rows open dialogs for entering a server by PIN or by its details
 * and whose remaining rows are servers found by local discovery; picking any of them returns that
 * server's fields to the caller as a result intent. ListServerTask opens the
 * VegaServerRegistry.Discovery off the UI thread and registers m_listener, whose callbacks post
 * list changes to the UI thread and refresh ServerListAdapter. The server list and discovery are
 * parked in VegaSession on pause so the next instance picks them up in onCreate. onStop detaches
 * the listener and cancels the task, and onDestroy closes the discovery.
 */
package mobi.mivino.vega;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;
import mobi.mivino.vega.server.VegaServerRegistry;
import mobi.mivino.vega.server.VegaServerRegistry.ServerListener;

public class VegaServerCreateActivity extends VegaActivity
    implements VegaDialogBuilder.OnSaveServerListener, AdapterView.OnItemClickListener
{
    private VegaSession m_session;
    private ListServerTask m_list_task;
    /**
     * Shared with the background task, which creates it when null; it is stored in the session
     * under "registry.local" between pauses.
     */
    private VegaServerRegistry.Discovery m_discovery;
    /**
     * Discovered servers in display order; adapter row pos 2 and above maps to index pos-2, so
     * rows 0 and 1 never read this list.
     */
    private ArrayList<ServerInfo> m_servers;
    private ListView m_list;
    private ServerListAdapter m_adapter;
    private VegaLicense m_ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features once content is
        // set; it enables the spinner that ListServerTask toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        m_session = VegaSession.getInstance();
        m_adapter = new ServerListAdapter();
        // Picks up the discovery and server list left by a previous instance in onPause; a missing
        // list starts empty, so the adapter still shows its 2 fixed rows.
        m_discovery = m_session.getData("registry.local");
        m_servers = m_session.getData("registry.server.list");
        if(m_servers == null) {
            m_servers = new ArrayList<ServerInfo>();
        }

        setContentView(R.layout.list_new_servers);
        m_list = (ListView)findViewById(R.id.list);
        m_list.focusableViewAvailable(m_list);
        m_list.setAdapter(m_adapter);
        m_list.setOnItemClickListener(this);

        m_ad = VegaLicense.create(this);
        m_ad.refreshAd();

        setActionBarTitle(R.string.title_new_server);
    }

    @Override
    protected void onStart() {
        super.onStart();

        //(re)start async task
        if(m_list_task == null || m_list_task.getStatus() != AsyncTask.Status.RUNNING) {
            m_list_task = new ListServerTask();
            m_list_task.execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so the next onCreate can read both keys back.
        m_session.setData("registry.server.list", m_servers);
        m_session.setData("registry.local", m_discovery);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops callbacks while hidden; ListServerTask adds the listener again on the next
        // onStart.
        if(m_discovery != null) m_discovery.removeListener(m_listener);

        //cancel async task
        if(m_list_task != null) {
            // cancel(false) lets a running doInBackground finish; onCancelled then runs instead of
            // onPostExecute.
            m_list_task.cancel(false);
            m_list_task = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the discovery key is dropped and the discovery closed; the server list under
        // "registry.server.list" stays in the session.
        m_session.removeData("registry.local");
        if(m_discovery != null) {
            m_discovery.close();
        }
    }

    @Override
    public void onBackPressed()  {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
    {
        // Rows 0 and 1 are the fixed entries drawn by ServerListAdapter; any later row is saved
        // directly without a dialog, e.g. pos 3 returns m_servers.get(1).
        if(pos == 0) {
            showRemoteServerDialog();
        }
        else if(pos == 1) {
            showStaticServerDialog();
        }
        else {
            onSaveServer(null, m_servers.get(pos-2));
        }
    }

    private void showRemoteServerDialog()
    {
        // Shows no dialog when isTerminated() reports true.
        if(isTerminated()) return;

        DialogFragment f = VegaDialogBuilder.createRemoteServerDialog(null, "", this);
        f.show(getSupportFragmentManager(), "add-remote-server");
    }

    private void showStaticServerDialog()
    {
        if(isTerminated()) return;

        DialogFragment f = VegaDialogBuilder.createStaticServerDialog(null, "", this);
        f.show(getSupportFragmentManager(), "add-static-server");
    }

    /**
     * Also the save callback of both dialogs; item is ignored. local-address is added only when
     * non-empty and local-port only when non-zero, so the caller can tell an unset value from a
     * set one.
     */
    public void onSaveServer(Object item, ServerInfo info) {
        Intent it = new Intent();
        it.putExtra("name", info.name);
        it.putExtra("type", info.type);
        it.putExtra("uri", info.uri);
        if(info.local_address != null && info.local_address.length() > 0) {
            it.putExtra("local-address", info.local_address);
        }
        if(info.local_port != 0) {
            it.putExtra("local-port", info.local_port);
        }

        setResult(RESULT_OK, it);
        finish();
    }

    private class ServerListAdapter extends BaseAdapter
    {
        public int getCount() {
            // Two fixed rows precede the servers, so an empty list still yields a count of 2.
            return m_servers.size()+2;
        }

        public Object getItem(int pos) {
            return pos;
        }

        public long getItemId(int pos) {
            return pos;
        }

        public int getItemViewType(int pos) {
            // Separate view types keep recycled views on the matching layout: rows 0 and 1 use
            // item_server_popup, the rest item_server.
            return pos < 2 ? 0 : 1;
        }

        public int getViewTypeCount() {
            return 2;
        }

        public View getView(int pos, View view, ViewGroup parent) {
            // Inflates only when nothing is recycled; the view-type split guarantees a recycled
            // view already has the layout this pos needs.
            if(view == null) {
                if(pos < 2) {
                    view = getLayoutInflater().inflate(R.layout.item_server_popup, parent, false);
                }
                else {
                    view = getLayoutInflater().inflate(R.layout.item_server, parent, false);
                }
            }

            TextView name = (TextView)view.findViewById(R.id.text_title);
            TextView desc = (TextView)view.findViewById(R.id.text_description);

            String text;
            if(pos == 0) {
                name.setText(R.string.item_enter_server_pin);
                desc.setText(R.string.desc_enter_server_pin);
            }
            else if(pos == 1) {
                name.setText(R.string.item_enter_server_info);
                desc.setText(R.string.desc_enter_server_info);
            }
            else {
                ServerInfo info = m_servers.get(pos-2);

                text = getString(R.string.desc_add_local_server);
                // The local address, when known, is appended in parentheses after the description
                // text.
                if(info.local_address != null && info.local_address.length() > 0) {
                    text += " ("+info.local_address+")";
                }

                name.setText(info.name);
                desc.setText(text);
            }

            return view;
        }
    }

    ///////////////////////////////////////////////////////////////////////

    private ServerListener m_listener = new ServerListener() {
        public void onServerUpdated(final ServerInfo info) {
            if(m_servers != null) {
                runOnUiThread(new Runnable() { public void run() {
                    if(isFinishing()) return;
                    // indexOf relies on ServerInfo.equals: a known server is replaced in place, an
                    // unknown one appended at the end.
                    int pos = m_servers.indexOf(info);
                    if(pos < 0) m_servers.add(info);
                    else m_servers.set(pos, info);
                    m_adapter.notifyDataSetChanged();
                }});
            }
        }
        public void onServerRemoved(final ServerInfo info) {
            if(m_servers != null) {
                runOnUiThread(new Runnable() { public void run() {
                    if(isFinishing()) return;
                    m_servers.remove(info);
                    m_adapter.notifyDataSetChanged();
                }});
            }
        }
    };

    private class ListServerTask extends AsyncTask<Void,Void,Void>
    {
        protected void onPreExecute() {
            setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... arg) {
            try {
                // Created here, off the UI thread; if creation or addListener throws IOException,
                // it is logged and the list keeps what it had.
                if(m_discovery == null) {
                    m_discovery = new VegaServerRegistry.Discovery();
                }
                // Paired with the removeListener call in onStop.
                m_discovery.addListener(m_listener);
            }
            catch(IOException e) {
                Log.w("vega", e);
            }
            return null;
        }

        protected void onPostExecute(Void res) {
            setSupportProgressBarIndeterminateVisibility(false);
            // Redraws so servers reported while the task ran are shown.
            m_adapter.notifyDataSetChanged();
        }

        protected void onCancelled() {
            setSupportProgressBarIndeterminateVisibility(false);
            // A discovery opened after onDestroy has run is closed here.
            if(isFinishing() && m_discovery != null) m_discovery.close();
        }
    }
}
