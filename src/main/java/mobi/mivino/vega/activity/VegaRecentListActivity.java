/*
 * Shows the recently played videos. When the layout has a side panel, selecting a path shows its
 * details in an embedded info fragment next to the list; otherwise it starts a separate info
 * activity. Both fragments report back through the callback interfaces, which drive the loading
 * indicator, error display, panel title and ad keywords. A clear-recent menu item opens a
 * confirmation dialog that posts message 16, and handleMessage answers it by clearing the list.
 */
package mobi.mivino.vega.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.VegaLicense;
import mobi.mivino.vega.R;
import mobi.mivino.vega.fragment.MessageDialog;
import mobi.mivino.vega.fragment.RecentListCallbacks;
import mobi.mivino.vega.fragment.RecentListFragment;
import mobi.mivino.vega.fragment.VideoInfoCallbacks;
import mobi.mivino.vega.fragment.VideoInfoFragment;
import mobi.mivino.vega.model.ServerVersion;
import mobi.mivino.vega.util.VegaStrings;
import mobi.mivino.vega.util.VegaSystemUI;

public class VegaRecentListActivity extends BaseActivity implements
		RecentListCallbacks, VideoInfoCallbacks {
	private VegaSession session;
	/**
	 * When true, no video's info is shown automatically after loading.
	 */
	private boolean enhancePrivacy;
	private RecentListFragment recentListFragment;
	private VideoInfoFragment infoFragment;
	/**
	 * Non-null only in layouts with a side panel; the code treats that as dual-pane mode.
	 */
	private View panelView;
	private TextView panelTitle;
	private View seamPanel;
	private VegaLicense ad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = VegaSession.getInstance();
		// Without a connection the activity closes before building any views or fragments.
		if (session.getConnection() == null) {
			finish();
			return;
		}

		initViews();

		recentListFragment = new RecentListFragment();
		Bundle args = new Bundle();
		// The dual-pane layout uses its own list and item layouts; an empty bundle keeps the
		// fragment's defaults.
		if (panelView != null) {
			args.putInt("layout", R.layout.list_video);
			args.putInt("item_layout", R.layout.item_video_recent_alt);
		}
		recentListFragment.setArguments(args);

		if (panelView != null) {
			infoFragment = new VideoInfoFragment();
			args = new Bundle();
			args.putInt("orientation", -1);
			infoFragment.setArguments(args);
		}

		// Replaces what the fragment manager restored after the process was killed.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.frag_video_list, recentListFragment);
		if (infoFragment != null) {
			ft.replace(R.id.frag_video_info, infoFragment);
		}
		ft.commit();

		// Hide the panel while no video info is shown
		if (infoFragment != null && infoFragment.getPath() == null) {
			setPanelVisible(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu item is only added when the server reports version code 35 or higher.
		if (session.<ServerVersion>getData("server.version").getVersionCode() >= 35) {
			android.support.v4.view.MenuItemCompat.setShowAsAction(menu.add(0, 0, 10, R.string.menu_clear_recent)
					.setIcon(R.drawable.op_clear)
					.setOnMenuItemClickListener(new ClearRecentMenuListener(this)), MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void reloadList() {
		recentListFragment.reload();
	}
	
	/**
	 * Runs from onCreate and again on configuration changes, so the privacy setting, view
	 * references and ad object are all refreshed each time.
	 */
	private void initViews() {
		setContentView(R.layout.view_video_list);

		SharedPreferences prefs = VegaSession.getPrefs(this);
		enhancePrivacy = prefs.getBoolean("enhance_privacy", false);

		panelView = findViewById(R.id.panel);
		panelTitle = (TextView) findViewById(R.id.text_panel_title);
		seamPanel = findViewById(R.id.seam_panel);

		ad = VegaLicense.create(this);
	}

	/**
	 * The panel and its seam are toggled together; nothing happens in single-pane mode.
	 */
	private void setPanelVisible(boolean visible) {
		if (panelView != null) {
			int visibility = visible ? View.VISIBLE : View.GONE;
			panelView.setVisibility(visibility);
			seamPanel.setVisibility(visibility);
		}
	}

	/**
	 * The Yes button carries message 16, which handleMessage turns into clearing the recent
	 * entries; No has no message.
	 */
	final void showClearRecentDialog() {
		MessageDialog.newInstance(android.R.drawable.ic_dialog_alert,
				R.string.title_clear_recent,
				R.string.msg_clear_recent,
				R.string.btn_yes,
				getHandler().obtainMessage(16),
				R.string.btn_no,
				null).show(getSupportFragmentManager(), "clear-recent");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// In dual-pane mode the layout is rebuilt around the existing
		// fragment views
		if (panelView != null) {
			// Each fragment view is detached from its old parent first, because a view that still
			// has a parent cannot be added to the new containers.
			View list = recentListFragment.getView();
			View info = infoFragment.getView();
			((ViewGroup) list.getParent()).removeView(list);
			((ViewGroup) info.getParent()).removeView(info);

			// Release the old view tree and recreate the views
			VegaSystemUI.cleanup(findViewById(R.id.root));
			// Also re-reads enhance_privacy and recreates ad, panelView and panelTitle.
			initViews();

			((ViewGroup) findViewById(R.id.frag_video_list)).addView(list);
			((ViewGroup) findViewById(R.id.frag_video_info)).addView(info);
			// The rebuilt title view starts empty, so the current path's name is set again.
			panelTitle.setText(VegaStrings.forFileName(infoFragment.getPath(), false));
		} else {
			ad.refreshAd();
		}
	}

	@Override
	public void onPositionChanged(Fragment fragment, double current) {
		infoFragment.setPosition(current);
	}

	/**
	 * The full path list goes with the selected path so the info view can work across all recent
	 * entries.
	 */
	private void showVideoInfo(String path) {
		ArrayList<String> strList = recentListFragment.getPaths();
		String[] list = strList.toArray(new String[strList.size()]);
		if (infoFragment != null) {
			setPanelVisible(true);
			infoFragment.show(path, list);
		} else {
			// Single-pane mode: the package is set so the action resolves within this app.
			Intent intent = new Intent("mobi.mivino.vega.action.VIEW_INFO").setPackage(getPackageName());
			intent.putExtra("path", path);
			intent.putExtra("list", list);
			startActivity(intent);
		}
	}

	@Override
	public void onSelectionChanged(Fragment fragment, int position) {
		if (fragment == recentListFragment) {
			openAt(position);
		}
	}

	@Override
	public void onRecentSelected(Fragment fragment, String path) {
		showVideoInfo(path);
	}

	@Override
	public void onLoadStarted(Fragment fragment) {
		if (fragment == recentListFragment) {
			// Progress shown here is hidden again in onLoadFinished.
			showLoading();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
		switch (msg.what) {
			// Posted by the Yes button of the clear-recent dialog.
			case 16:
				recentListFragment.clearEntries(null);
				break;
			default:
				handled = super.handleMessage(msg);
		}
		return handled;
	}

	@Override
	public void onLoadFinished(Fragment fragment, int count) {
		if (fragment == recentListFragment) {
			hideLoading();
			// A negative count signals a failed load.
			if (count < 0) {
				showErrorMessage();
			} else if (!enhancePrivacy && infoFragment != null && infoFragment.getPath() == null) {
				// Show first video's info by default
				ArrayList<String> strList = recentListFragment.getPaths();
				// With an empty list the panel stays hidden.
				if (!strList.isEmpty()) {
					String[] list = strList.toArray(new String[strList.size()]);
					setPanelVisible(true);
					infoFragment.show(list[0], list);
				}
			}
		}
	}

	@Override
	public void onPathChanged(Fragment fragment, String path) {
		// Path changes from the info fragment update the panel title. Those from the list are
		// stored, and their file names become the ad keywords.
		if (fragment == infoFragment) {
			panelTitle.setText(VegaStrings.forFileName(path, false));
		} else {
			storePath(path);
			ad.setAdKeywords(VegaStrings.forFileName(path, true));
		}
	}

}
