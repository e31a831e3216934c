/*
 * Shows the saved servers as a list with a leading "new server" row, and lets the user add, open,
 * edit or remove a server, or clear its stored login. The list is loaded from the session's
 * preferences into m_servers, which the adapter reads directly; each change calls
 * notifyDataSetChanged and then writes the list back. New and edited servers go through
 * trySaveServer, which for an unnamed non-local server runs a TestTask that contacts the server
 * and saves the info it returns. onStart closes the session connection, stops the music service
 * and reruns any test that onStop interrupted.
 */
package mobi.mivino.vega;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.IOException;
import java.util.ArrayList;

import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.server.VegaServerRegistry;
import mobi.mivino.vega.util.VegaAppUtil;
import mobi.mivino.vega.util.VegaStrings;

public class VegaMainActivity extends VegaActivity
		implements VegaDialogBuilder.OnSaveServerListener, AdapterView.OnItemClickListener
{
	/**
	 * Item ids for the server context menu; onContextItemSelected switches on them.
	 */
	private static final int MI_OPEN_SERVER = 1;
	private static final int MI_EDIT_SERVER = 2;
	private static final int MI_REMOVE_SERVER = 3;
	private static final int MI_RESET_ACCOUNT = 4;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the two child activities
	 * apart by these.
	 */
	private static final int REQ_CREATE_SERVER = 16;
	private static final int REQ_CONNECT_SERVER = 17;

	/**
	 * Created when the activity is constructed, so posted runnables run on that thread's looper.
	 */
	private Handler m_handler = new Handler();
	private VegaSession m_session;

	private VegaLicense m_ad;

	/**
	 * List row p shows m_servers entry p - 1, because row 0 is the "new server" row.
	 */
	private ArrayList<VegaServerConnection.ServerInfo> m_servers;
	private ListView m_list;
	private ServerListAdapter m_adapter;

	@Override public void onCreate(Bundle state)
	{
		super.onCreate(state);

		m_session = VegaSession.getInstance();

		m_servers = m_session.loadServerListPref(this);
		m_adapter = new ServerListAdapter();

		setContentView(R.layout.list_servers);

		m_list = (ListView)findViewById(R.id.list);
		m_list.focusableViewAvailable(m_list);
		m_list.setAdapter(m_adapter);
		m_list.setOnItemClickListener(this);
		registerForContextMenu(m_list);

		setActionBarTitle(VegaAppUtil.getAppName());

		// While the license check is in progress, onItemClick ignores taps.
		m_ad = VegaLicense.create(this);
		m_ad.beginLicenseCheck();
		m_ad.refreshAd();
	}

	@Override protected void onPostCreate(Bundle state)
	{
		super.onPostCreate(state);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override protected void onStart()
	{
		super.onStart();

		// Runs each time the list becomes visible again, for example after returning from
		// VegaServerActivity, so no server connection or playback outlives the server screen.
		m_session.closeConnection();
		stopService(new Intent(this, VegaMusicPlayService.class));

		setActionBarTitle(VegaAppUtil.getAppName());

		// Reruns a test that onStop cut short, with the same id and info.
		if (m_retest != null)
		{
			trySaveServer(m_retest.m_id, m_retest.m_info);
			m_retest = null;
		}
	}


	@Override protected void onStop()
	{
		super.onStop();

		// cancel(false) does not interrupt doInBackground, but AsyncTask then skips onPostExecute,
		// so the result is neither saved nor reported; onCancelled closes the progress, and onStart
		// runs the test again.
		if (m_test_task != null)
		{
			// Only a task that has not finished is kept for a retest; a finished one has already
			// delivered its result.
			if (m_test_task.getStatus() != AsyncTask.Status.FINISHED) m_retest = m_test_task;
			m_test_task.cancel(false);
			m_test_task = null;
		}
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();

		m_session.closeConnection();
		m_ad.endLicenseCheck();
	}

	@Override public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
	{
		if (m_ad.inLicenseChecking()) return;

		// Row 0 starts the create flow; for example, tapping row 3 opens m_servers.get(2).
		if (pos == 0)
			addServer();
		else
			connectServer(m_servers.get(pos - 1));
	}


	@Override public void onCreateContextMenu(
			ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo mi =
				(AdapterView.AdapterContextMenuInfo)menuInfo;
		// No menu is built for row 0 or for positions past the list, so onContextItemSelected only
		// sees positions 1 to size, and subtracting 1 stays in range.
		if (mi.position <= 0 || mi.position > m_servers.size()) return;

		VegaServerConnection.ServerInfo info = m_servers.get(mi.position - 1);

		menu.add(0, MI_OPEN_SERVER, 0, R.string.menu_connect_server);
		// Local servers get no edit entry; editServer only handles "remote" and "static".
		if (!info.type.equals("local"))
			menu.add(0, MI_EDIT_SERVER, 0, R.string.menu_edit_server);
		menu.add(0, MI_REMOVE_SERVER, 0, R.string.menu_remove_server);
		menu.add(0, MI_RESET_ACCOUNT, 0, R.string.menu_reset_account);
	}

	@Override public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo mi =
				(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		boolean handled = true;
		switch (item.getItemId())
		{
			case MI_OPEN_SERVER:
				connectServer(m_servers.get(mi.position - 1));
				break;
			case MI_EDIT_SERVER:
				editServer(mi.position - 1, m_servers.get(mi.position - 1));
				break;
			case MI_REMOVE_SERVER:
				removeServer(m_servers.get(mi.position - 1));
				break;
			case MI_RESET_ACCOUNT:
				resetServerAccount(m_servers.get(mi.position - 1));
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}


	private void showRemoteServerDialog(
			int id, VegaServerConnection.ServerInfo info)
	{
		// A dialog is shown only while isTerminated() returns false.
		if (!isTerminated())
		{
			DialogFragment f = VegaDialogBuilder.createRemoteServerDialog(
					id, info == null ? "" : info.uri, this);
			f.show(getSupportFragmentManager(), "edit-remote-server");
		}
	}

	private void showStaticServerDialog(
			int id, VegaServerConnection.ServerInfo info)
	{
		if (!isTerminated())
		{
			DialogFragment f = VegaDialogBuilder.createStaticServerDialog(
					id, info == null ? "" : info.uri, this);
			f.show(getSupportFragmentManager(), "edit-static-server");
		}
	}

	private void showInvalidServerDialog(
			final int id, final VegaServerConnection.ServerInfo info)
	{
		if (!isTerminated())
		{
			// Shown when a test fails; the captured id and info let the user save the server
			// anyway, without a name taken from the server.
			DialogFragment f = new SherlockDialogFragment()
			{
				@Override public Dialog onCreateDialog(Bundle state)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle(R.string.title_server_error);
					builder.setMessage(R.string.msg_server_test_failed);
					builder.setPositiveButton(R.string.btn_save,
							new DialogInterface.OnClickListener()
							{
								@Override public void onClick(
										DialogInterface dialog, int which)
								{
									dialog.dismiss();
									if (info != null) saveServer(id, info);
								}
							});
					builder.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener()
							{
								@Override public void onClick(
										DialogInterface dialog, int which)
								{
									dialog.cancel();
								}
							});
					return builder.create();
				}
			};
			f.show(getSupportFragmentManager(), "invalid-server");
		}
	}


	private void addServer()
	{
		Intent it = new Intent(this, VegaServerCreateActivity.class);
		startActivityForResult(it, REQ_CREATE_SERVER);
	}

	private void connectServer(VegaServerConnection.ServerInfo info)
	{
		Intent it = new Intent(this, VegaServerActivity.class);
		// The chosen server is passed as name, type and uri extras.
		it.putExtra("name", info.name);
		it.putExtra("type", info.type);
		it.putExtra("uri", info.uri);
		startActivityForResult(it, REQ_CONNECT_SERVER);
	}

	private void editServer(int id, VegaServerConnection.ServerInfo info)
	{
		if (info.type.equals("remote"))
			showRemoteServerDialog(id, info);
		else if (info.type.equals("static"))
			showStaticServerDialog(id, info);
	}

	private void removeServer(VegaServerConnection.ServerInfo info)
	{
		// Removal matches by ServerInfo.equals; the list is refreshed and saved only when an entry
		// was actually removed.
		if (m_servers.remove(info))
		{
			m_adapter.notifyDataSetChanged();
			m_session.saveServerListPref(this, m_servers);
		}
	}

	private void resetServerAccount(VegaServerConnection.ServerInfo info)
	{
		// Clears the saved username, password and remember flag for this type and URI; nothing
		// happens when no preferences exist.
		SharedPreferences prefs = m_session.getConnectionPrefs(
				this, info.type, info.uri);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove("username");
			edit.remove("password");
			edit.remove("remember");
			edit.commit();
		}
	}

	// Non-local servers without a name are tested first to fetch their info.
	private void trySaveServer(int id, VegaServerConnection.ServerInfo info)
	{
		if (info.type.equals("local")
				|| (info.name != null && info.name.length() > 0))
			saveServer(id, info);
		else
		{
			// Only one test runs at a time: a request that arrives while a test is RUNNING is
			// dropped.
			if (m_test_task == null
					|| m_test_task.getStatus() != AsyncTask.Status.RUNNING)
			{
				m_test_task = new TestTask(id, info);
				m_test_task.execute();
			}
		}
	}

	/**
	 * The name is derived before storing. A non-negative id replaces that index; -1 looks up an
	 * equal entry with indexOf and replaces it, otherwise appends. For example, id -1 with info
	 * equal to m_servers[2] overwrites index 2, and info with no match becomes the new last entry.
	 */
	private void saveServer(int id, VegaServerConnection.ServerInfo info)
	{
		info.name = VegaStrings.forServerName(this, info);

		int pos = id;
		if (id < 0) pos = m_servers.indexOf(info);

		if (pos < 0)
			m_servers.add(info);
		else
			m_servers.set(pos, info);

		m_adapter.notifyDataSetChanged();
		m_session.saveServerListPref(this, m_servers);
	}


	@Override public void onSaveServer(
			Object key, VegaServerConnection.ServerInfo info)
	{
		// A null key means a new server and maps to -1, so saveServer matches it by equality or
		// appends it.
		trySaveServer(key == null ? -1 : (Integer)key, info);
	}


	@Override protected void onActivityResult(int req, int result, Intent data)
	{
		if (req == REQ_CREATE_SERVER)
		{
			// Any result other than RESULT_CANCELED is read as a created server; a missing
			// local-port extra becomes 0.
			if (result != RESULT_CANCELED)
			{
				final VegaServerConnection.ServerInfo info =
						new VegaServerConnection.ServerInfo();
				info.name = data.getStringExtra("name");
				info.type = data.getStringExtra("type");
				info.uri = data.getStringExtra("uri");
				info.local_address = data.getStringExtra("local-address");
				info.local_port = data.getIntExtra("local-port", 0);

				// Posted to m_handler so trySaveServer runs in a later message, after
				// onActivityResult has returned.
				m_handler.post(new Runnable()
				{
					@Override public void run()
					{
						trySaveServer(-1, info);
					}
				});
			}
		}
		else if (req == REQ_CONNECT_SERVER)
		{
			// Whatever the result code, the list is reloaded from preferences, replacing
			// m_servers, so edits saved while on the server screen show up here.
			m_servers = m_session.loadServerListPref(this);
			m_adapter.notifyDataSetChanged();
		}
	}

	private class ServerListAdapter extends BaseAdapter
	{
		@Override public int getCount()
		{
			// One extra row for the "new server" entry, so an empty list still shows one row.
			return m_servers.size() + 1;
		}

		@Override public Object getItem(int pos)
		{
			return Integer.valueOf(pos);
		}

		@Override public long getItemId(int pos)
		{
			return pos;
		}

		@Override public int getItemViewType(int pos)
		{
			// Row 0 uses type 1 and all other rows type 0, so a recycled view always matches the
			// layout inflated for its row.
			return pos == 0 ? 1 : 0;
		}

		@Override public int getViewTypeCount()
		{
			return 2;
		}

		@Override public View getView(int pos, View view, ViewGroup parent)
		{
			if (view == null)
			{
				if (pos == 0)
					view = getLayoutInflater().inflate(R.layout.item_server_more, parent, false);
				else
					view = getLayoutInflater().inflate(R.layout.item_server, parent, false);
			}

			// Both layouts must hold text_title and text_description views.
			TextView name = (TextView)view.findViewById(R.id.text_title);
			TextView desc = (TextView)view.findViewById(R.id.text_description);

			if (pos == 0)
			{
				name.setText(R.string.item_new_server);
				desc.setText(R.string.desc_new_server);
			}
			else
			{
				VegaServerConnection.ServerInfo info = m_servers.get(pos - 1);
				name.setText(info.name);
				desc.setText(VegaStrings.forServerDescription(
						VegaMainActivity.this, info));
			}
			return view;
		}
	}


	private TestTask m_test_task;
	// A test that onStop cut short; onStart runs it again.
	private TestTask m_retest;

	private class TestTask extends AsyncTask<Void, Integer, VegaServerConnection.ServerInfo>
	{
		/**
		 * Shown in onPreExecute and dismissed in onCancelled or onPostExecute.
		 */
		ProgressDialog m_progress;
		/**
		 * Target index passed on to saveServer; -1 means match by equality or append.
		 */
		int m_id;
		VegaServerConnection.ServerInfo m_info;

		TestTask(int id, VegaServerConnection.ServerInfo info)
		{
			m_id = id;
			m_info = info;
		}

		@Override protected void onPreExecute()
		{
			// Runs on the UI thread before doInBackground starts, so the dialog is already up when
			// progress arrives.
			m_progress = ProgressDialog.show(VegaMainActivity.this,
					getString(R.string.title_test_server),
					getString(R.string.msg_resolving));
		}

		@Override protected VegaServerConnection.ServerInfo doInBackground(
				Void... params)
		{
			VegaServerConnection.ServerInfo info = m_info;
			try
			{
				VegaServerConnection conn = VegaServerRegistry.getServer(
						info.type, info.uri);
				// Progress value 1 tells onProgressUpdate that the connection object exists,
				// switching the message from resolving to testing.
				publishProgress(1);
				conn.hello();
				info = conn.getInfo();
			}
			catch (IOException ex)
			{
				// Any IOException gives null, which onPostExecute treats as a failed test.
				info = null;
			}
			return info;
		}

		@Override protected void onProgressUpdate(Integer... values)
		{
			if (values[0] == 1)
				m_progress.setMessage(getString(R.string.msg_testing));
		}

		@Override protected void onCancelled()
		{
			m_progress.dismiss();
		}

		@Override protected void onPostExecute(
				VegaServerConnection.ServerInfo info)
		{
			// When info is null, the failure dialog gets the original m_info so the user can still
			// save it; otherwise the info returned by the server is saved under the same id.
			if (!isFinishing()) m_progress.dismiss();

			if (info == null)
				showInvalidServerDialog(m_id, m_info);
			else
				saveServer(m_id, info);
		}
	}
}
