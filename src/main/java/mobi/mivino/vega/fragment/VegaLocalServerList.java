/*
 * Lists servers found on the local network and hands the chosen one to the host activity. onStart
 * launches a LocalServerLoadTask unless one is already running, and onStop detaches changeListener
 * from the discovery and cancels that task. Updates reach handleMessage through the Handler, which
 * edits servers and refreshes the adapter. onDestroy drops the stored discovery and closes it.
 */
package mobi.mivino.vega.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.R;
import mobi.mivino.vega.server.VegaServerRegistry.Discovery;
import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;
import mobi.mivino.vega.server.VegaServerRegistry.ServerListener;

public class VegaLocalServerList
extends BaseFragment
implements android.os.Handler.Callback, android.widget.AdapterView.OnItemClickListener
{

    private VegaSession session;
    ServerListAdapter adapter;
    private ListView listView;
    private LocalServerLoadTask loadTask;
    Discovery discovery;
    CreateFragmentListener listener;
    Handler handler;
    /**
     * Holds ServerInfo entries; onItemClick indexes it by list position, and handleMessage is the
     * only method here that edits its contents.
     */
    ArrayList servers;
    ServerListener changeListener;

    public VegaLocalServerList()
    {
        // Handler(Callback) binds to the looper of the constructing thread, so messages reach
        // handleMessage on that thread.
        handler = new Handler(this);
        changeListener = new LocalServerEventListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        View view = layoutinflater.inflate(R.layout.list_server_local, viewgroup, false);
        listView = (ListView)view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        listener = (CreateFragmentListener)activity;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        session = VegaSession.getInstance();
        adapter = new ServerListAdapter(this);
        // onPause keeps discovery and list in the session, so a recreated fragment picks them up; a
        // missing list starts empty.
        discovery = session.getData("registry.local");
        servers = session.getData("registry.server.list");
        if(servers == null)
        {
            servers = new ArrayList();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A running task is kept rather than duplicated; a finished or cancelled one is replaced,
        // since an AsyncTask can execute only once.
        if(loadTask == null || loadTask.getStatus() != android.os.AsyncTask.Status.RUNNING)
        {
            loadTask = new LocalServerLoadTask(this);
            loadTask.execute(new Void[0]);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        listView.focusableViewAvailable(listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if(discovery != null)
        {
            discovery.removeListener(changeListener);
        }
        if(loadTask != null)
        {
            // cancel(false) lets a running background step finish instead of interrupting it;
            // clearing the field makes the next onStart create a new task.
            loadTask.cancel(false);
            loadTask = null;
        }
    }

    // 1: a server was found or updated, 2: a server went away
    @Override
    public boolean handleMessage(Message message)
    {
        // Once the activity is finishing, updates are ignored and reported as unhandled.
        if(getActivity().isFinishing())
        {
            return false;
        }
        if(message.what == 1)
        {
            ServerInfo serverentry = (ServerInfo)message.obj;
            boolean wasEmpty = servers.isEmpty();
            // Matching uses ServerInfo.equals; a known server is replaced in place, so its row
            // keeps its position.
            int index = servers.indexOf(serverentry);
            if(index < 0)
            {
                servers.add(serverentry);
            } else
            {
                servers.set(index, serverentry);
            }
            adapter.notifyDataSetChanged();
            // Focus moves to the list only when the first server appears, so later updates do not
            // move focus.
            if(wasEmpty)
            {
                listView.requestFocus();
            }
            return true;
        }
        if(message.what == 2)
        {
            ServerInfo removed = (ServerInfo)message.obj;
            // Removal also matches by equals; an unknown server leaves the list unchanged, though
            // the adapter is still notified.
            servers.remove(removed);
            adapter.notifyDataSetChanged();
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public void onItemClick(AdapterView adapterview, View view, int position, long id)
    {
        // The list view's position is used directly as an index into servers.
        listener.onServerCreated(this, (ServerInfo)servers.get(position));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        session.setData("registry.server.list", servers);
        session.setData("registry.local", discovery);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The server list stays in the session under its key, but the discovery entry is dropped
        // and the discovery closed, so it is not reused afterwards.
        session.removeData("registry.local");
        if(discovery != null)
        {
            discovery.close();
        }
    }
}
