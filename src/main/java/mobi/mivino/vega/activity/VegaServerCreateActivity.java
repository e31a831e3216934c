/*
 * Offers two ways to add a server and returns the choice to the caller as a result intent. Picking
 * action 1 or 2 opens a PIN or address dialog, and that dialog's reply comes back through the
 * handler as RESULT_OK with a "type" and "uri". onServerCreated returns a full server description
 * the same way, and Back returns RESULT_CANCELED.
 */
package mobi.mivino.vega.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.Window;

import mobi.mivino.vega.VegaLicense;
import mobi.mivino.vega.R;
import mobi.mivino.vega.fragment.ActionSelectionListener;
import mobi.mivino.vega.fragment.CreateFragmentListener;
import mobi.mivino.vega.fragment.RemoteServerDialog;
import mobi.mivino.vega.fragment.VegaActionList;
import mobi.mivino.vega.fragment.StaticServerDialog;
import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;

public class VegaServerCreateActivity extends BaseActivity2 implements Handler.Callback, ActionSelectionListener, CreateFragmentListener
{
	/**
	 * Message codes for the dialog replies; handleMessage reads "pin" for the first and "host" and
	 * "port" for the second.
	 */
	private static final int MSG_GOT_REMOTE_PIN = 1;

	private static final int MSG_GOT_STATIC_ADDR = 2;

	private VegaLicense ad;

	/**
	 * Routes dialog reply messages to this activity's handleMessage.
	 */
	private Handler handler = new Handler(this);

	@Override
	public void onActionSelected(Fragment frag, int id)
	{
		// Ids 1 and 2 match the actions registered in onCreate; any other id is ignored.
		if (id == 1)
		{
			showAddRemote();
		}
		else if (id == 2)
		{
			showAddStatic();
		}
	}

	@Override
	public void onServerCreated(Fragment frag, ServerInfo server)
	{
		Intent res = new Intent();
		res.putExtra("name", server.name);
		res.putExtra("type", server.type);
		res.putExtra("uri", server.uri);
		// Optional extras are added only when set: a non-empty local address and a non-zero local
		// port.
		if (server.local_address != null && server.local_address.length() > 0)
		{
			res.putExtra("local-address", server.local_address);
		}
		if (server.local_port != 0)
		{
			res.putExtra("local-port", server.local_port);
		}
		setResult(Activity.RESULT_OK, res);
		finish();
	}

	@Override
	public void onLoadStarted(Fragment frag)
	{
		setBusy(true);
	}

	@Override
	public void onLoadFinished(Fragment frag, int index)
	{
		setBusy(false);
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		boolean handled = true;
		if (msg.what == MSG_GOT_REMOTE_PIN)
		{
			Intent res = new Intent();
			res.putExtra("type", "remote");
			res.putExtra("uri", msg.getData().getString("pin"));
			setResult(Activity.RESULT_OK, res);
			finish();
		}
		else if (msg.what == MSG_GOT_STATIC_ADDR)
		{
			Bundle data = msg.getData();
			Intent res = new Intent();
			res.putExtra("type", "static");
			// Joins the two strings with a colon, so host "nas" and port "8080" give "nas:8080".
			res.putExtra("uri", data.getString("host") + ":" + data.getString("port"));
			setResult(Activity.RESULT_OK, res);
			finish();
		}
		else
		{
			// Unhandled codes report false to the Handler.
			handled = false;
		}
		return handled;
	}

	protected void showAddRemote()
	{
		// Both dialogs start with empty fields.
		RemoteServerDialog dlg = RemoteServerDialog.newInstance("", handler.obtainMessage(MSG_GOT_REMOTE_PIN));
		dlg.show(getSupportFragmentManager(), "add-remote-server");
	}

	protected void showAddStatic()
	{
		StaticServerDialog dlg = StaticServerDialog.newInstance("", "", handler.obtainMessage(MSG_GOT_STATIC_ADDR));
		dlg.show(getSupportFragmentManager(), "add-static-server");
	}

	@Override
	public void onBackPressed()
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		ad.refreshAd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		applyTheme();
		super.onCreate(savedInstanceState);
		setDisplayFlags(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.view_create);
		// The action list fragment may be absent from the layout, in which case no actions are
		// added.
		VegaActionList actionList = (VegaActionList)getSupportFragmentManager().findFragmentById(R.id.frag_action_list);
		if (actionList != null)
		{
			actionList.addAction(1, getActionLabel(R.attr.q_act_add_by_pin), R.string.item_enter_server_pin, R.string.desc_enter_server_pin);
			actionList.addAction(2, getActionLabel(R.attr.q_act_add_by_addr), R.string.item_enter_server_info, R.string.desc_enter_server_info);
		}
		ad = VegaLicense.create(this);
		ad.refreshAd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without calling the base class, so its options are not added here.
		return true;
	}
}
