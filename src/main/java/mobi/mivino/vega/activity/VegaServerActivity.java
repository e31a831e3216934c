/*
 * Hosts one server's summary list, plus a recent-items list when the side panel exists, and runs a
 * ServerLoadTask for the connection. Dialogs are handed pre-built handler messages for their
 * buttons, so every user choice comes back through handleMessage. There it can store new
 * credentials and load again, accept an old server version and load again, clear the recent list,
 * or close the screen. Credentials come from per-connection preferences unless the intent supplied
 * both a user and a password, and they are written back on pause. onStop cancels the load and
 * onRestart restarts it if it had not finished.
 */
package mobi.mivino.vega.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.VegaLicense;
import mobi.mivino.vega.fragment.MessageDialog;
import mobi.mivino.vega.fragment.ErrorDialogFragment;
import mobi.mivino.vega.fragment.LoginDialogFragment;
import mobi.mivino.vega.fragment.RecentListCallbacks;
import mobi.mivino.vega.fragment.RecentListFragment;
import mobi.mivino.vega.fragment.ServerFragmentListener;
import mobi.mivino.vega.fragment.SummaryListFragment;
import mobi.mivino.vega.model.ServerVersion;
import mobi.mivino.vega.util.VegaAppUtil;
import mobi.mivino.vega.util.VegaSystemUI;

import java.util.Properties;

public class VegaServerActivity extends BaseActivity implements RecentListCallbacks, ServerFragmentListener
{
	/**
	 * Message codes used as Message.what for dialog buttons and dispatched in handleMessage; each
	 * dialog gets its messages from getHandler().obtainMessage.
	 */
	private static final int MSG_LOGIN_WHEN_FAILED = 11;

	private static final int MSG_LOGIN_CLOSED = 12;

	/**
	 * Package-private, unlike the other codes; handling it reloads the summary list and, if
	 * present, the recent list.
	 */
	static final int MSG_REFRESH_LISTS = 13;

	private static final int MSG_FAILED_CLOSED = 14;

	private static final int MSG_FAILED_CONTINUE = 15;

	private static final int MSG_USER_CLEAR_RECENT = 16;

	/**
	 * Shared VegaSession instance from getInstance, read for server data and preferences.
	 */
	VegaSession session;

	/**
	 * Together with serverUri, selects the per-connection SharedPreferences used for credentials
	 * and the ignored version.
	 */
	String serverType;

	String serverUri;

	String serverName;

	String username;

	String password;

	/**
	 * When false, saveCredentials stores an empty password but still stores the username.
	 */
	boolean remember;

	/**
	 * Set once the user chooses to continue on a server flagged as too old.
	 */
	boolean continueOnOld;

	/**
	 * Null when privacy mode is on or the layout has no panel; a null panel means no recent
	 * fragment and a recent menu item instead.
	 */
	private View panel;

	private View recentButton;

	private VegaLicense ad;

	private RecentListFragment recentFragment;

	private SummaryListFragment summaryFragment;

	private boolean enhancePrivacy;

	private ServerLoadTask loadTask;

	/** Whether onStop cut a load short; onRestart starts it again. */
	private boolean loadStopped;

	/**
	 * True only on a fresh start; the first non-empty summary load then selects the saved category
	 * and clears it.
	 */
	private boolean summaryPending;

	/**
	 * True when the intent carried both credentials; stored preferences are then neither read nor
	 * overwritten.
	 */
	private boolean ignoreSaved;

	@Override
	public void onSelectionChanged(Fragment frag, int index)
	{
		// Only summary selections open an entry; other fragments' selections are ignored.
		if (frag == summaryFragment)
		{
			openAt(index);
		}
	}

	@Override
	public void onRecentSelected(Fragment frag, String path)
	{
		recentFragment.open(path);
	}

	@Override
	public void onFolderSelected(Fragment frag, String type, String path)
	{
		// Any type other than "audio-folder" or "image-folder" opens the video list.
		if (type.equals("audio-folder"))
		{
			Intent intent = new Intent("mobi.mivino.vega.action.LIST_MUSIC").setPackage(getPackageName());
			intent.putExtra("path", path);
			startActivity(intent);
		}
		else if (type.equals("image-folder"))
		{
			Intent intent = new Intent("mobi.mivino.vega.action.LIST_IMAGE").setPackage(getPackageName());
			intent.putExtra("path", path);
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent("mobi.mivino.vega.action.LIST_VIDEO").setPackage(getPackageName());
			intent.putExtra("path", path);
			startActivity(intent);
		}
		// Applies the slide animation to whichever activity was just started.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	@Override
	public void onLoadStarted(Fragment frag)
	{
		if (frag == summaryFragment)
		{
			showLoading();
		}
	}

	@Override
	public void onLoadFinished(Fragment frag, int count)
	{
		// A count above zero means items were loaded, below zero means failure, and zero shows
		// neither selection nor error.
		if (frag == recentFragment)
		{
			if (recentButton != null)
			{
				// the clear button is only offered for servers with version code 35 or later
				ServerVersion version = session.getData("server.version");
				// A version code of 34 hides the button and 35 shows it; with no stored version it
				// stays hidden.
				boolean canClearRecent = version != null ? version.getVersionCode() >= 35 : false;
				recentButton.setVisibility(canClearRecent ? View.VISIBLE : View.GONE);
			}
		}
		if (frag == summaryFragment)
		{
			hideLoading();
			if (count > 0)
			{
				// Restores the last category only on the first successful load after a fresh
				// start.
				if (summaryPending)
				{
					summaryPending = false;
					String category = session.loadLastDirPref(this);
					summaryFragment.selectCategory(category);
				}
			}
			else if (count < 0)
			{
				showErrorMessage();
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		boolean handled = true;
		// Each branch marks the message handled; unknown codes fall through to the base class.
		if (msg.what == MSG_LOGIN_WHEN_FAILED)
		{
			showLoginDialog();
		}
		else if (msg.what == MSG_LOGIN_CLOSED)
		{
			Bundle data = msg.getData();
			username = data.getString("user");
			password = data.getString("pass");
			remember = data.getBoolean("remember");
			// Reloads with the credentials the login dialog returned, passing false where onCreate
			// and onRestart pass true.
			startLoad(false);
		}
		else if (msg.what == MSG_REFRESH_LISTS)
		{
			summaryFragment.reload();
			if (recentFragment != null)
			{
				recentFragment.reload();
			}
		}
		else if (msg.what == MSG_FAILED_CONTINUE)
		{
			// Records the version first so shouldShowTooOld returns false for it on the next load.
			ignoreServerVersion();
			continueOnOld = true;
			startLoad(false);
		}
		else if (msg.what == MSG_USER_CLEAR_RECENT)
		{
			recentFragment.clearEntries(null);
		}
		else if (msg.what == MSG_FAILED_CLOSED)
		{
			finish();
		}
		else
		{
			handled = super.handleMessage(msg);
		}
		return handled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// A view can have only one parent, so both fragment roots are detached before setupViews
		// replaces the content view, then attached to the new containers.
		if (panel != null)
		{
			View summaryRoot = summaryFragment.getView();
			((ViewGroup)summaryRoot.getParent()).removeView(summaryRoot);
			View recentRoot = null;
			if (recentFragment != null)
			{
				recentRoot = recentFragment.getView();
				((ViewGroup)recentRoot.getParent()).removeView(recentRoot);
			}
			VegaSystemUI.cleanup(findViewById(R.id.root));
			setupViews();
			ViewGroup layout = (ViewGroup)findViewById(R.id.frag_summary_list);
			layout.addView(summaryRoot);
			if (recentRoot != null)
			{
				layout = (ViewGroup)findViewById(R.id.frag_recent_list);
				layout.addView(recentRoot);
			}
		}
		else
		{
			// Without a panel there are no fragment views to move.
			ad.refreshAd();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		session = VegaSession.getInstance();
		serverType = intent.getStringExtra("type");
		serverUri = intent.getStringExtra("uri");
		// A fresh start reads the intent, while a recreated activity takes the saved state and
		// skips restoring the category.
		if (savedInstanceState == null)
		{
			summaryPending = true;
			serverName = intent.getStringExtra("name");
			username = intent.getStringExtra("user");
			password = intent.getStringExtra("pass");
			// A user "a" with an empty password gives remember false, so stored credentials
			// replace both values.
			remember = (username != null && username.length() > 0 && password != null && password.length() > 0);
			ignoreSaved = remember;
			if (!ignoreSaved) restoreCredentials();
		}
		else
		{
			summaryPending = false;
			serverName = savedInstanceState.getString("server.name");
			username = savedInstanceState.getString("server.user");
			password = savedInstanceState.getString("server.pass");
			remember = savedInstanceState.getBoolean("server.remember");
			ignoreSaved = savedInstanceState.getBoolean("server.ignore");
		}
		// Must run before the fragments are built because it sets enhancePrivacy, passed as
		// "no_samples", and panel, which decides whether a recent fragment exists.
		setupViews();
		summaryFragment = new SummaryListFragment();
		Bundle args = new Bundle();
		args.putBoolean("no_samples", enhancePrivacy);
		summaryFragment.setArguments(args);
		if (panel != null)
		{
			recentFragment = new RecentListFragment();
		}
		// Replaces what the fragment manager restored after the process was killed.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.frag_summary_list, summaryFragment);
		if (recentFragment != null)
		{
			ft.replace(R.id.frag_recent_list, recentFragment);
		}
		ft.commit();
		setTitle(serverName);
		startLoad(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds the recent menu item only when there is no recent panel on screen.
		if (recentFragment == null)
		{
			MenuItem item = menu.add(Menu.NONE, 0, 10, R.string.menu_recent);
			android.support.v4.view.MenuItemCompat.setShowAsAction(item.setIcon(R.drawable.op_recent).setOnMenuItemClickListener(new RecentMenuListener(this)), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Written on every pause, so credentials from a login dialog persist even if the activity
		// is later killed.
		saveCredentials();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Resets the stored last directory to the root before any restarted load.
		session.saveLastDirPref(this, "/");
		if (loadStopped)
		{
			startLoad(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedState)
	{
		savedState.putString("server.name", serverName);
		savedState.putString("server.user", username);
		savedState.putString("server.pass", password);
		savedState.putBoolean("server.remember", remember);
		savedState.putBoolean("server.ignore", ignoreSaved);
		super.onSaveInstanceState(savedState);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Also drops any messages already queued on the activity handler, so they are not acted on
		// while stopped.
		cancelLoad();
		getHandler().removeCallbacksAndMessages(null);
	}

	@Override
	protected void refreshList()
	{
		summaryFragment.reload();
	}

	private void cancelLoad()
	{
		if (loadTask != null)
		{
			// A pending or running task counts as cut short; cancel(false) does not interrupt a
			// task already running.
			loadStopped = loadTask.getStatus() != AsyncTask.Status.FINISHED;
			loadTask.cancel(false);
			loadTask = null;
		}
	}

	/**
	 * Warns only if this version name has not been ignored; the message is a string resource id,
	 * or formatted text when the update properties give a non-empty "url".
	 */
	final void checkServerVersion()
	{
		if (shouldShowTooOld())
		{
			Properties update = VegaAppUtil.getAppServerProperties(this);
			Object message = Integer.valueOf(R.string.msg_server_too_old);
			String url = update.getProperty("url", "");
			if (url != null && url.length() > 0)
			{
				message = getString(R.string.msg_server_too_old_download, url);
			}
			// Continue sends MSG_FAILED_CONTINUE to accept the version and reload; Disconnect
			// sends MSG_FAILED_CLOSED to finish.
			MessageDialog dlg = MessageDialog.newInstance(android.R.drawable.ic_dialog_alert, R.string.title_incompatible, message, R.string.btn_continue, getHandler().obtainMessage(MSG_FAILED_CONTINUE), R.string.btn_disconnect, getHandler().obtainMessage(MSG_FAILED_CLOSED));
			dlg.show(getSupportFragmentManager(), "server-too-old");
		}
	}

	private void ignoreServerVersion()
	{
		// With no preferences for this connection, nothing is recorded and the warning can appear
		// again.
		SharedPreferences sp = session.getConnectionPrefs(this, serverType, serverUri);
		if (sp != null)
		{
			ServerVersion sv = session.getData("server.version");
			SharedPreferences.Editor se = sp.edit();
			se.putString("ignore-version", sv.getVersionName());
			se.commit();
		}
	}

	final void restoreCredentials()
	{
		if (!ignoreSaved)
		{
			SharedPreferences sp = session.getConnectionPrefs(this, serverType, serverUri);
			if (sp != null)
			{
				username = sp.getString("username", "");
				password = sp.getString("password", "");
				// Missing keys give empty credentials and remember true.
				remember = sp.getBoolean("remember", true);
			}
		}
	}

	private void saveCredentials()
	{
		if (!ignoreSaved)
		{
			SharedPreferences sp = session.getConnectionPrefs(this, serverType, serverUri);
			if (sp != null)
			{
				SharedPreferences.Editor se = sp.edit();
				se.putString("username", username);
				// Keeps the username but blanks the stored password when remember is off.
				se.putString("password", remember ? password : "");
				se.putBoolean("remember", remember);
				se.commit();
			}
		}
	}

	private void setupViews()
	{
		// Replaces the whole content view, so every view reference is looked up again here.
		setContentView(R.layout.view_root);
		SharedPreferences sp = VegaSession.getPrefs(this);
		enhancePrivacy = sp.getBoolean("enhance_privacy", false);
		// Privacy mode hides the panel and its seam and leaves panel null, so no recent list is
		// built.
		if (enhancePrivacy)
		{
			View placeHolder = findViewById(R.id.panel);
			if (placeHolder != null)
			{
				View seam = findViewById(R.id.seam_panel);
				placeHolder.setVisibility(View.GONE);
				seam.setVisibility(View.GONE);
			}
			panel = null;
		}
		else
		{
			panel = findViewById(R.id.panel);
		}
		// Detaches the listener from the previous layout's button before looking up the new one.
		if (recentButton != null)
		{
			recentButton.setOnClickListener(null);
			recentButton = null;
		}
		if (panel != null)
		{
			recentButton = panel.findViewById(R.id.btn_clear_recent);
			if (recentButton != null)
			{
				recentButton.setOnClickListener(new RecentClickListener(this));
			}
		}
		ad = VegaLicense.create(this);
		ad.refreshAd();
	}

	final void showClearRecentDialog()
	{
		// Yes sends MSG_USER_CLEAR_RECENT; No has no message and just closes.
		MessageDialog dlg = MessageDialog.newInstance(android.R.drawable.ic_dialog_alert, R.string.title_clear_recent, R.string.msg_clear_recent, R.string.btn_yes, getHandler().obtainMessage(MSG_USER_CLEAR_RECENT), R.string.btn_no, null);
		dlg.show(getSupportFragmentManager(), "clear-recent");
	}

	final void showLoginDialog()
	{
		// Pre-filled with the current credentials; the result message carries "user", "pass" and
		// "remember", and cancelling sends MSG_FAILED_CLOSED.
		LoginDialogFragment dlg = LoginDialogFragment.newInstance(username, password, remember, getHandler().obtainMessage(MSG_LOGIN_CLOSED), getHandler().obtainMessage(MSG_FAILED_CLOSED));
		dlg.show(getSupportFragmentManager(), "login");
	}

	final void showLoginFailed()
	{
		// Try again sends MSG_LOGIN_WHEN_FAILED, which reopens the login dialog.
		MessageDialog dlg = MessageDialog.newInstance(android.R.drawable.ic_dialog_alert, R.string.title_login, R.string.msg_login_failed, R.string.btn_try_again, getHandler().obtainMessage(MSG_LOGIN_WHEN_FAILED), R.string.btn_disconnect, getHandler().obtainMessage(MSG_FAILED_CLOSED));
		dlg.show(getSupportFragmentManager(), "login-fail");
	}

	/**
	 * True unless the stored "ignore-version" equals the current version name; stored "1.2" with
	 * server "1.2" gives false, "1.1" gives true, and no preferences give true.
	 */
	private boolean shouldShowTooOld()
	{
		boolean show = true;
		SharedPreferences sp = session.getConnectionPrefs(this, serverType, serverUri);
		if (sp != null)
		{
			ServerVersion sv = session.getData("server.version");
			if (sp.getString("ignore-version", "").equals(sv.getVersionName()))
			{
				show = false;
			}
		}
		return show;
	}

	final void showDeprecated(Properties update)
	{
		if (shouldShowTooOld())
		{
			// Records the version before showing, so this notice appears once per version name.
			ignoreServerVersion();
			String url = update.getProperty("url", "");
			String message = getString(R.string.msg_server_deprecated, url);
			ErrorDialogFragment dlg = ErrorDialogFragment.newInstance(Integer.valueOf(R.string.title_deprecated), message);
			dlg.show(getSupportFragmentManager(), "server-deprecated");
		}
	}

	final void showServerTooNew()
	{
		ErrorDialogFragment dlg = ErrorDialogFragment.newInstance(Integer.valueOf(R.string.title_incompatible), Integer.valueOf(R.string.msg_server_too_new));
		dlg.show(getSupportFragmentManager(), "server-too-new");
	}

	private void startLoad(boolean notifyInvalid)
	{
		// A running task is left alone; a missing, pending or finished one is replaced by a new
		// task.
		if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING)
		{
			loadTask = new ServerLoadTask(this);
			loadTask.execute(notifyInvalid);
		}
	}
}
