/*
 * Shows the saved server list loaded from preferences through VegaSession and lets the user
 * select, add, edit or remove entries or clear their stored credentials. Edit dialogs and
 * requestSave reply through handler messages whose arg1 carries the list position, with -1 meaning
 * a new entry. saveServer stores named or local entries at once and otherwise runs a
 * ServerTestTask first; storeServer writes the entry into servers, persists the whole list and
 * refreshes the adapter. The host is called back on selection, on additions and removals, and on
 * reloads.
 */
package mobi.mivino.vega.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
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
import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;
import mobi.mivino.vega.util.ActionMenu;
import mobi.mivino.vega.util.ActionMenuListener;
import mobi.mivino.vega.util.VegaStrings;

public class VegaSavedServerList
extends BaseFragment
implements android.os.Handler.Callback, android.widget.AdapterView.OnItemClickListener, ActionMenuListener
{

    private VegaSession session;
    private SavedServerCallbacks callbacks;
    private SavedServerAdapter adapter;
    private ListView listView;
    private ServerTestTask testTask;
    /**
     * Raw list of ServerInfo written back to preferences after every store or removal; positions
     * from the list view index into it.
     */
    ArrayList servers;
    private Handler handler;

    public VegaSavedServerList()
    {
        handler = new Handler(this);
    }

    /**
     * Item ids 1, 2 and 3 are the codes onActionSelected switches on; "local" servers get no edit
     * item. Out-of-range positions leave the menu empty.
     */
    private void populateMenu(ActionMenu actionmenu, int position)
    {
        if(servers == null || position < 0 || position >= servers.size())
        {
            return;
        } else
        {
            ServerInfo serverentry = (ServerInfo)servers.get(position);
            actionmenu.setData(serverentry);
            actionmenu.add(R.drawable.op_reset_pass, R.string.menu_reset_account, Integer.valueOf(1));
            // editServer has dialogs only for remote and static types, which is why local entries
            // get no edit item.
            if(!serverentry.type.equals("local"))
            {
                actionmenu.add(R.drawable.op_edit, R.string.menu_edit_server, Integer.valueOf(2));
            }
            actionmenu.add(R.drawable.op_remove, R.string.menu_remove_server, Integer.valueOf(3));
            return;
        }
    }

    private void editRemoteServer(int position, ServerInfo serverentry)
    {
        // An empty pin is shown when there is no existing entry to prefill from.
        String pin = "";
        if(serverentry != null)
        {
            pin = serverentry.uri;
        }
        // The dialog gets a prepared message with what 1 and the position in arg1; handleMessage
        // expects the entered value in its Bundle under "pin".
        RemoteServerDialog.newInstance(pin, handler.obtainMessage(1, position, 0)).show(getFragmentManager(), "edit-remote-server");
    }

    private void editStaticServer(int position, ServerInfo serverentry)
    {
        String host = "";
        String port = "";
        if(serverentry.uri != null)
        {
            // The uri is split at the first colon, so "myhost:8080" gives host "myhost" and port
            // "8080", the reverse of how handleMessage joins them for what 2.
            int colon = serverentry.uri.indexOf(':');
            host = serverentry.uri.substring(0, colon);
            port = serverentry.uri.substring(colon + 1);
        }
        StaticServerDialog.newInstance(host, port, handler.obtainMessage(2, position, 0)).show(getFragmentManager(), "edit-static-server");
    }

    private void clearCredentials(ServerInfo serverentry)
    {
        // Credentials live in per-connection preferences keyed by type and uri; when none exist
        // there is nothing to clear.
        SharedPreferences sharedpreferences = session.getConnectionPrefs(getActivity(), serverentry.type, serverentry.uri);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.remove("username");
            editor.remove("password");
            editor.remove("remember");
            // commit writes synchronously, so the keys are gone before the menu action returns.
            editor.commit();
        }
    }

    final void showInvalidServer(int position, ServerInfo serverentry)
    {
        // Message what 4 carries the position and the entry's fields in its Bundle; handleMessage
        // rebuilds the entry from them and calls storeServer, which skips the test.
        Message message = handler.obtainMessage(4, position, 0);
        Bundle bundle = message.getData();
        bundle.putString("name", serverentry.name);
        bundle.putString("type", serverentry.type);
        bundle.putString("uri", serverentry.uri);
        MessageDialog.newInstance(android.R.drawable.ic_dialog_alert, Integer.valueOf(R.string.title_server_error), Integer.valueOf(R.string.msg_server_test_failed), Integer.valueOf(R.string.btn_save_server), message, Integer.valueOf(R.string.btn_cancel), null).show(getFragmentManager(), "invalid-server");
    }

    private void saveServer(int position, ServerInfo serverentry)
    {
        // Local entries and entries that already have a name skip the connection test and are
        // stored at once.
        if(serverentry.type.equals("local") || serverentry.name != null && serverentry.name.length() != 0)
        {
            storeServer(position, serverentry);
            return;
        }
        // While a test is running, a further save request is dropped, not queued.
        if(testTask == null || testTask.getStatus() != android.os.AsyncTask.Status.RUNNING)
        {
            testTask = new ServerTestTask(this, position, serverentry);
            testTask.execute(new Void[0]);
        }
    }

    final void storeServer(int position, ServerInfo serverentry)
    {
        // The display name is recomputed on every store, also for entries that arrived with one.
        serverentry.name = VegaStrings.forServerName(getActivity(), serverentry);
        if(position < 0)
        {
            // A negative position means new or unknown, so the list is searched with equals;
            // saving a server already present, say at index 2, replaces it there instead of adding
            // a duplicate.
            position = servers.indexOf(serverentry);
        }
        if(position < 0)
        {
            servers.add(serverentry);
        } else
        {
            servers.set(position, serverentry);
        }
        adapter.notifyDataSetChanged();
        session.saveServerListPref(getActivity(), servers);
        listView.requestFocus();
        // After the lookup, position is still negative only when the entry was appended, so the
        // host hears about additions but not in-place edits.
        if(position < 0)
        {
            callbacks.onServerListChanged(this);
        }
    }

    public int getServerCount()
    {
        return servers.size();
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        View view = layoutinflater.inflate(R.layout.list_server_saved, viewgroup, false);
        listView = (ListView)view.findViewById(R.id.list);
        return view;
    }

    public void editServer(int position, ServerInfo serverentry)
    {
        // Types other than remote and static have no edit dialog and are ignored.
        if(serverentry.type.equals("remote"))
        {
            editRemoteServer(position, serverentry);
            return;
        }
        if(serverentry.type.equals("static"))
        {
            editStaticServer(position, serverentry);
            return;
        } else
        {
            return;
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        callbacks = (SavedServerCallbacks)activity;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        callbacks = (SavedServerCallbacks)getActivity();
        session = VegaSession.getInstance();
        servers = session.loadServerListPref(getActivity());
        adapter = new SavedServerAdapter(this);
    }

    public void requestSave(ServerInfo serverentry)
    {
        // Goes through the handler as what 3 with arg1 -1, so the save runs later on the handler's
        // thread and counts as a new entry unless an equal one is found.
        handler.obtainMessage(3, -1, 0, serverentry).sendToTarget();
    }

    @Override
    public void onActionSelected(ActionMenu actionmenu, Object obj)
    {
        // The server comes from the menu data set in populateMenu, and obj is the Integer id
        // passed to add there.
        ServerInfo serverentry = (ServerInfo)actionmenu.getData();
        if(servers == null || serverentry == null)
        {
            return;
        }
        switch(((Integer)obj).intValue())
        {
        case 2:
            // The position is looked up again by equals so the dialog's reply replaces the same
            // row.
            editServer(servers.indexOf(serverentry), serverentry);
            return;

        case 3:
            removeServer(serverentry);
            return;

        case 1:
            clearCredentials(serverentry);
            return;
        }
    }

    public void reloadServers()
    {
        // Replaces servers with the list read from preferences and always notifies the host,
        // whether or not anything changed.
        servers = session.loadServerListPref(getActivity());
        adapter.notifyDataSetChanged();
        callbacks.onServerListChanged(this);
    }

    public void showContextMenu(View view)
    {
        int position = listView.getPositionForView(view);
        // INVALID_POSITION means the view is not part of the list.
        if(position == AdapterView.INVALID_POSITION)
        {
            return;
        } else
        {
            ActionMenu actionmenu = new ActionMenu(getActivity());
            actionmenu.setListener(this);
            populateMenu(actionmenu, position);
            actionmenu.show(view);
            return;
        }
    }

    public void removeServer(ServerInfo serverentry)
    {
        // Nothing happens when the entry is not in the list, since remove then returns false.
        if(servers.remove(serverentry))
        {
            adapter.notifyDataSetChanged();
            session.saveServerListPref(getActivity(), servers);
            callbacks.onServerListChanged(this);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        listView.requestFocus();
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
        if(testTask != null)
        {
            // cancel(false) lets the running background step finish; clearing the field lets the
            // next save start a new test.
            testTask.cancel(false);
            testTask = null;
        }
    }

    // 1: remote server entered, 2: static server entered, 3: save requested, 4: save confirmed after a failed test
    @Override
    public boolean handleMessage(Message message)
    {
        // Each branch turns dialog input into a ServerInfo; 1 and 2 go through saveServer and its
        // test, while 4 stores directly because it follows a failed test.
        boolean handled = true;
        if(message.what == 1)
        {
            Bundle data = message.getData();
            ServerInfo entry = new ServerInfo();
            entry.type = "remote";
            entry.uri = data.getString("pin");
            saveServer(message.arg1, entry);
        } else if(message.what == 2)
        {
            Bundle data = message.getData();
            ServerInfo entry = new ServerInfo();
            entry.type = "static";
            entry.uri = data.getString("host") + ":" + data.getString("port");
            saveServer(message.arg1, entry);
        } else if(message.what == 3)
        {
            saveServer(message.arg1, (ServerInfo)message.obj);
        } else if(message.what == 4)
        {
            Bundle data = message.getData();
            ServerInfo entry = new ServerInfo();
            entry.name = data.getString("name");
            entry.type = data.getString("type");
            entry.uri = data.getString("uri");
            storeServer(message.arg1, entry);
        } else
        {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView adapterview, View view, int position, long id)
    {
        // The ServerInfo held in servers is itself handed to the host, not a copy made here.
        callbacks.onServerSelected(this, (ServerInfo)servers.get(position));
    }
}
