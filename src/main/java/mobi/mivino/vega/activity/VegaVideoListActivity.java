/*
 * Browses video folders with a VideoListFragment and shows the chosen video's details. When the
 * layout has a panel, the details appear in a VideoInfoFragment beside the list; otherwise they
 * open on a separate screen through the VIEW_INFO action. Search hides the panel, and closing
 * search shows it again only if a video is on show. On pause the folder, sort order and
 * last-played path are saved, and on creation a remembered video under the starting folder is
 * shown again through a posted ShowRecentRunnable.
 */
package mobi.mivino.vega.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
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
import mobi.mivino.vega.fragment.VideoInfoFragment;
import mobi.mivino.vega.fragment.VideoInfoCallbacks;
import mobi.mivino.vega.fragment.VideoListFragment;
import mobi.mivino.vega.fragment.VideoListListener;
import mobi.mivino.vega.util.VegaStrings;
import mobi.mivino.vega.util.VegaSystemUI;

public class VegaVideoListActivity extends BaseActivity implements VideoInfoCallbacks, VideoListListener
{
	private VegaSession session;

	private TextView titleView;

	private View panel;

	private VideoInfoFragment infoFragment;

	private VideoListFragment listFragment;

	private VegaLicense ad;

	private boolean enhancePrivacy;

	private View seamPanel;

	public VegaVideoListActivity()
	{
		// Enables the base class's refresh, sort and search options for this screen.
		super(REFRESH | SORT | SEARCH);
	}

	@Override
	public void onPositionChanged(Fragment frag, double value)
	{
		infoFragment.setPosition(value);
	}

	@Override
	public void onSelectionChanged(Fragment frag, int index)
	{
		if (frag == listFragment)
		{
			openAt(index);
		}
	}

	@Override
	public void onRangeChanged(Fragment frag, int start, int count)
	{
		selectRange(start, count);
	}

	@Override
	public void onResultSelected(Fragment frag, String path)
	{
		// Closes the search overlay before the list jumps to the chosen result.
		hideOverlay();
		listFragment.openPath(path);
	}

	@Override
	public void onLoadStarted(Fragment frag)
	{
		if (frag == listFragment)
		{
			showLoading();
		}
	}

	@Override
	public void onLoadFinished(Fragment frag, int length)
	{
		if (frag == listFragment)
		{
			hideLoading();
			if (length < 0)
			{
				showErrorMessage();
			}
			else if (!enhancePrivacy && infoFragment != null && infoFragment.getPath() == null)
			{
				ArrayList<String> list = listFragment.getPaths();
				if (!list.isEmpty())
				{
					String[] array = list.toArray(new String[list.size()]);
					setPanelVisible(true);
					infoFragment.show(array[0], array);
				}
			}
		}
	}

	@Override
	public void onPathChanged(Fragment frag, String path)
	{
		// The info panel's path only changes the panel title; a path from any other fragment is
		// passed to storePath.
		if (frag == infoFragment)
		{
			String title = VegaStrings.forFileName(path, false);
			titleView.setText(title);
		}
		else
		{
			storePath(path);
			String title = VegaStrings.forFileName(path, true);
			ad.setAdKeywords(title);
		}
	}

	@Override
	public void onExitRequested(Fragment frag)
	{
		finish();
	}

	@Override
	public void onVideoSelected(Fragment frag, String path)
	{
		openVideo(path);
	}

	public void openRoot(String root)
	{
		listFragment.openPath(root);
	}

	@Override
	protected void applySort(String sort)
	{
		listFragment.setSort(sort);
	}

	@Override
	protected void search(String text)
	{
		listFragment.filterByName(text);
	}

	@Override
	public void onSearchChanged(String path)
	{
		listFragment.selectPath(path);
	}

	@Override
	protected void startSearch()
	{
		setPanelVisible(false);
		listFragment.beginSearch();
	}

	@Override
	protected void onSearchClosed()
	{
		listFragment.endSearch();
		// The panel returns only if the info fragment has a video to show.
		boolean visible = infoFragment == null ? false : infoFragment.getPath() != null;
		setPanelVisible(visible);
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes the search overlay, otherwise moves the list up one folder.
		if (isOverlayShown())
		{
			hideOverlay();
		}
		else
		{
			listFragment.goUp();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Fragment roots are detached and reattached across setupViews because a view can have
		// only one parent; the title is reset because titleView is looked up again.
		if (panel != null)
		{
			View listRoot = listFragment.getView();
			View infoRoot = infoFragment.getView();
			((ViewGroup)listRoot.getParent()).removeView(listRoot);
			((ViewGroup)infoRoot.getParent()).removeView(infoRoot);
			VegaSystemUI.cleanup(findViewById(R.id.root));
			setupViews();
			ViewGroup layout = (ViewGroup)findViewById(R.id.frag_video_list);
			layout.addView(listRoot);
			layout = (ViewGroup)findViewById(R.id.frag_video_info);
			layout.addView(infoRoot);
			titleView.setText(VegaStrings.forFileName(infoFragment.getPath(), false));
		}
		else
		{
			ad.refreshAd();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		session = VegaSession.getInstance();
		// Without a connection the screen closes before anything is built. Calling finish() in
		// onCreate skips onPause, so the null listFragment is never touched there.
		if (session.getConnection() == null)
		{
			finish();
			return;
		}
		setupViews();
		String path;
		if (savedInstanceState == null)
		{
			Intent intent = getIntent();
			path = intent.getStringExtra("path");
		}
		else
		{
			path = savedInstanceState.getString("path");
		}
		// The last sort order saved under "video" seeds the list.
		String sort = session.loadSortingPref(this, "video");
		listFragment = new VideoListFragment();
		Bundle param = new Bundle();
		param.putString("path", path);
		param.putString("sort", sort);
		listFragment.setArguments(param);
		if (panel != null)
		{
			infoFragment = new VideoInfoFragment();
			param = new Bundle();
			// Passes -1 for "orientation" to the embedded info fragment.
			param.putInt("orientation", -1);
			infoFragment.setArguments(param);
		}
		// Replaces what the fragment manager restored after the process was killed.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.frag_video_list, listFragment);
		if (infoFragment != null)
		{
			ft.replace(R.id.frag_video_info, infoFragment);
		}
		ft.commit();
		// The panel stays hidden until a video is shown in it.
		if (infoFragment == null || infoFragment.getPath() == null)
		{
			setPanelVisible(false);
		}
		String recent = session.loadLastPlayPref(this);
		// Matches only entries inside the folder: path "/Movies" matches "/Movies/a.mp4" but not
		// "/MoviesOld/a.mp4".
		if (recent.startsWith(path + "/"))
		{
			// Posted so it runs after onCreate returns rather than during it.
			getHandler().post(new ShowRecentRunnable(this, recent));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item = menu.add(Menu.NONE, 0, 10, R.string.menu_recent);
		android.support.v4.view.MenuItemCompat.setShowAsAction(item.setIcon(R.drawable.op_recent).setOnMenuItemClickListener(new VideoMenuListener(this)), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the current folder, sort order and shown video so the next visit can restore them.
		session.saveLastDirPref(this, listFragment.getPath());
		session.saveSortingPref(this, "video", listFragment.getSort());
		if (infoFragment != null)
		{
			session.saveLastPlayPref(this, infoFragment.getPath());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedState)
	{
		// The folder path written here is read back in onCreate when the activity is recreated.
		savedState.putString("path", listFragment.getPath());
		super.onSaveInstanceState(savedState);
	}

	@Override
	protected String getSortName()
	{
		return listFragment.getSort();
	}

	@Override
	protected void refreshList()
	{
		listFragment.reload(true);
	}

	private void setPanelVisible(boolean visible)
	{
		// A no-op without a panel; the seam always follows the panel's visibility.
		if (panel != null)
		{
			int viz = visible ? View.VISIBLE : View.GONE;
			panel.setVisibility(viz);
			seamPanel.setVisibility(viz);
		}
	}

	private void setupViews()
	{
		setContentView(R.layout.view_video_list);
		SharedPreferences sp = VegaSession.getPrefs(this);
		// Privacy mode is read again on each rebuild and stops the first video from being shown
		// automatically.
		enhancePrivacy = sp.getBoolean("enhance_privacy", false);
		panel = findViewById(R.id.panel);
		titleView = (TextView)findViewById(R.id.text_panel_title);
		seamPanel = findViewById(R.id.seam_panel);
		ad = VegaLicense.create(this);
	}

	final void openVideo(String path)
	{
		// Every path currently in the list goes along as the sibling list for the info view.
		ArrayList<String> list = listFragment.getPaths();
		String[] array = list.toArray(new String[list.size()]);
		// Uses the side panel when it exists, otherwise opens the details as a separate screen.
		if (infoFragment != null)
		{
			setPanelVisible(true);
			infoFragment.show(path, array);
		}
		else
		{
			Intent intent = new Intent("mobi.mivino.vega.action.VIEW_INFO").setPackage(getPackageName());
			intent.putExtra("path", path);
			intent.putExtra("list", array);
			startActivity(intent);
		}
	}
}
