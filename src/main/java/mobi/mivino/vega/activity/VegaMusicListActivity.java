/*
 * Music browser screen that hosts a MusicListFragment and, when the inflated layout contains
 * R.id.panel, a MusicInfoFragment that plays beside the list. Without that panel, picking a track,
 * shuffling or opening the playlist starts the separate player through the VIEW_MUSIC action.
 * Callbacks from both listener interfaces come back here: path changes store the path and set ad
 * keywords, load results show loading, an error or the default track, and playlist results toggle
 * the "playing" menu item. Media keys press the panel's buttons on key down and act on key up.
 * onCreate finishes at once when the session has no connection.
 */
package mobi.mivino.vega.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.VegaLicense;
import mobi.mivino.vega.R;
import mobi.mivino.vega.fragment.MusicBrowserListener;
import mobi.mivino.vega.fragment.MusicInfoFragment;
import mobi.mivino.vega.fragment.MusicListFragment;
import mobi.mivino.vega.fragment.MusicPlayerListener;
import mobi.mivino.vega.server.VegaServerConnection.AudioPlayInfo;
import mobi.mivino.vega.util.VegaStrings;
import mobi.mivino.vega.util.VegaSystemUI;

public class VegaMusicListActivity extends BaseActivity implements
		MusicPlayerListener, MusicBrowserListener {
	/**
	 * Assigned only in onCreate, after the connection check.
	 */
	private MusicListFragment listFragment;

    private VegaLicense ad;
    private View panel;
    private View seamPanel;
    /**
     * Non-null only when the layout has the panel view; each branch on it chooses between loading
     * in place and starting the player activity.
     */
    private MusicInfoFragment infoFragment;
    private VegaSession session;

	/**
	 * Read from the enhance_privacy preference; when true, onLoadFinished does not auto-load the
	 * default music into the panel.
	 */
	private boolean enhancePrivacy;
	// Set when returning from the player; the list shows the playing item once a playlist is loaded.
    private boolean awaitingResult;

	/**
	 * Null until onCreateOptionsMenu runs; onPlaylistLoaded shows it only while the playlist count
	 * is positive.
	 */
	private MenuItem menuPlaying;

	/**
	 * Found in onPostCreate inside the info fragment's view, so they stay null without a panel;
	 * the key handlers check them before pressing.
	 */
	private ImageButton playButton;
	private ImageButton nextButton;
	private ImageButton prevButton;

	public VegaMusicListActivity() {
		super(REFRESH | SORT | SEARCH);
	}

	/**
	 * Also called from onConfigurationChanged, so every field set here must tolerate being
	 * reassigned from a newly inflated layout.
	 */
	private void initViews() {
		this.setContentView(R.layout.view_music_list);

		enhancePrivacy = VegaSession.getPrefs(this).getBoolean("enhance_privacy",
		        false);

		panel = this.findViewById(R.id.panel);
		seamPanel = this.findViewById(R.id.seam_panel);
        this.ad = VegaLicense.create(this);
	}

	private void setPanelVisible(boolean visible) {
		if (panel != null) {
			// GONE removes both views from layout instead of leaving empty space, and seamPanel
			// always gets the same visibility as panel.
			int visibility = visible ? View.VISIBLE : View.GONE;
			panel.setVisibility(visibility);
			seamPanel.setVisibility(visibility);
		}
	}

	@Override
	public void onSelectionChanged(Fragment fragment, int index) {
		if (fragment == listFragment) {
			openAt(index);
		}
	}

	@Override
	public void onRangeChanged(Fragment fragment, int start, int count) {
        selectRange(start, count);
	}

	@Override
	public void onCloseRequested(Fragment fragment) {
	}

	@Override
	public void onRefreshRequested(Fragment fragment) {
		refreshList();
	}

	@Override
	public void onPathRequested(Fragment fragment, String path) {
		hideOverlay();
		listFragment.navigateTo(path);
	}

	@Override
	public void onTrackChanged(Fragment fragment, AudioPlayInfo track) {
	}

	@Override
	public void onLoadStarted(Fragment fragment) {
		if (fragment == listFragment) {
			showLoading();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 16 is the request code openPlaylist uses; on return the flag makes the next non-empty
		// playlist scroll the list to the playing item. resultCode is not checked.
		if (requestCode == 16) {
            awaitingResult = true;
        }
	}

	@Override
	public void onPathChanged(Fragment fragment, String path) {
		if (fragment == listFragment) {
			storePath(path);
            ad.setAdKeywords(VegaStrings.forFileName(path, true));
		}
	}

	@Override
	public void onLoadFinished(Fragment fragment, int count) {
		if (fragment == listFragment) {
			hideLoading();
			// A negative count marks a failed load.
			if (count < 0) {
				showErrorMessage();
			} else {
				// The default track loads only when privacy is off, a panel exists and it holds no
				// track yet, e.g. the first list load in a panel layout. The third argument is
				// false here, whereas onMusicSelected passes true.
				if (enhancePrivacy) {
					return;
				}
				if (infoFragment == null) {
					return;
				}
				if (infoFragment.getPath() != null) {
					return;
				}

				String path = listFragment.getDefaultMusicPath();

				if (path != null) {
					setPanelVisible(true);
					infoFragment.load(path, listFragment.getSort(), false);
				}
			}
		}
	}

	@Override
	public void onPlaylistLoaded(Fragment fragment, int playlistCount) {
		if (playlistCount < 0) {
			showPlaybackError();
		} else {
			if (menuPlaying != null) {
				menuPlaying.setVisible(playlistCount > 0);
			}
            // The flag stays set until a non-empty playlist arrives and is then cleared, so later
            // loads do not scroll again.
            if (playlistCount > 0 && awaitingResult) {
                awaitingResult = false;
                listFragment.showPlaying();
            }

            // The panel appears only when the info fragment itself reports its playlist.
            if (fragment == infoFragment) {
				setPanelVisible(true);
			}
		}
	}

	@Override
	public void onMusicSelected(Fragment fragment, String path) {
		// With a panel the track loads and plays in place; otherwise the player activity starts
		// with the path and current sort. setPackage limits the intent to this app.
		if (infoFragment != null) {
			setPanelVisible(true);
			infoFragment.load(path, listFragment.getSort(), true);
			return;
		}
		Intent intent = new Intent("mobi.mivino.vega.action.VIEW_MUSIC").setPackage(getPackageName());
		intent.putExtra("path", path);
		intent.putExtra("sort", listFragment.getSort());
		startActivity(intent);
	}

	@Override
	public void onSearchChanged(String path) {
		listFragment.navigateTo(path);
	}

	@Override
	protected void search(String text) {
		listFragment.search(text);
	}

	@Override
	protected void applyFilter(String text) {
		listFragment.filter(text);
	}

	@Override
	protected void startSearch() {
		// Search hides the panel; onSearchClosed brings it back only if the info fragment holds a
		// path.
		setPanelVisible(false);
		listFragment.startSearch();
	}

	@Override
	protected void onSearchClosed() {
		listFragment.endSearch();
		setPanelVisible(infoFragment != null && infoFragment.getPath() != null);
	}

	@Override
	protected String getSortName() {
		return listFragment.getSort();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an overlay, otherwise the list navigates up; super.onBackPressed is
		// not called here.
		if (isOverlayShown()) {
			hideOverlay();
		} else {
			listFragment.navigateUp();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		session = VegaSession.getInstance();

		// Without a connection the activity closes and every field, listFragment included, stays null.
		if (session.getConnection() == null) {
			finish();
			return;
		}

		initViews();

		// A saved path beats the launching intent's extra, so restore keeps the folder the user
		// was in.
		String currentDir = savedInstanceState == null ? this.getIntent()
				.getStringExtra("path") : savedInstanceState.getString("path");
		String sort = session.loadSortingPref(this, "music");

		listFragment = new MusicListFragment();
		Bundle args = new Bundle();
		args.putString("path", currentDir);
		args.putString("sort", sort);
		listFragment.setArguments(args);

		if (panel != null) {
			infoFragment = new MusicInfoFragment();
			args = new Bundle();
			args.putInt("orientation", -1);
			infoFragment.setArguments(args);
		}

		// Replaces what the fragment manager restored after the process was killed.
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.frag_music_list, listFragment);
		if (infoFragment != null) {
			t.replace(R.id.frag_music_info, infoFragment);
		}
		t.commit();

		// The fragment was just created, so unless getPath already returns a value the panel
		// starts hidden until a load or selection shows it.
		if (infoFragment != null && infoFragment.getPath() == null) {
			setPanelVisible(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Sort is saved under the "music" key, which onCreate reads back with loadSortingPref.
		session.saveLastDirPref(this, listFragment.getCurrentPath());
		session.saveSortingPref(this, "music", listFragment.getSort());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("path", listFragment.getCurrentPath());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only called when the activity handles configuration changes itself. In panel layouts,
		// both fragment views are detached first, because a view that still has a parent cannot be
		// added elsewhere. The layout is then inflated again and the same views reattached, so the
		// fragments are not recreated.
		if (panel != null) {
			View musicView = listFragment.getView();
			View musicInfoView = infoFragment.getView();
			((ViewGroup) musicView.getParent()).removeView(musicView);
			((ViewGroup) musicInfoView.getParent()).removeView(musicInfoView);

			VegaSystemUI.cleanup(this.findViewById(R.id.root));

			// Reassigns panel, seamPanel, ad and enhancePrivacy from the freshly
			// inflated layout.
			initViews();

			((ViewGroup) this.findViewById(R.id.frag_music_list))
					.addView(musicView);
			((ViewGroup) this.findViewById(R.id.frag_music_info))
					.addView(musicInfoView);
		} else {
			// Without a panel only the ad is refreshed.
			ad.refreshAd();
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The buttons are fetched here, after onCreate has committed the fragment, instead of in
		// onCreate.
		if (infoFragment != null) {
			View musicInfoView = infoFragment.getView();
			playButton = (ImageButton) musicInfoView.findViewById(R.id.btn_play);
			nextButton = (ImageButton) musicInfoView.findViewById(R.id.btn_next);
			prevButton = (ImageButton) musicInfoView.findViewById(R.id.btn_prev);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Visible at first only if the list already has a playlist; onPlaylistLoaded updates it
		// later.
		menuPlaying = menu
				.add(0, 0, 20, R.string.menu_playing)
				.setIcon(R.drawable.op_music_playing)
				.setVisible(listFragment != null && listFragment.hasPlaylist())
				.setOnMenuItemClickListener(new PlayingMenuItemListener(this));

        MenuItemCompat.setShowAsAction(menuPlaying, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		// Shuffle is offered only without a panel.
		if (infoFragment == null) {
			MenuItem randomMenuItem = menu
					.add(0, 0, 25, R.string.menu_shuffle)
					.setIcon(R.drawable.op_shuffle)
					.setOnMenuItemClickListener(new ShuffleMenuItemListener(this));

            MenuItemCompat.setShowAsAction(randomMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key down only presses the matching on-screen button for feedback; the action runs in
		// onKeyUp.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			if (prevButton != null)
				prevButton.setPressed(true);
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			if (nextButton != null)
				nextButton.setPressed(true);
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			if (playButton != null)
				playButton.setPressed(true);
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			if (infoFragment != null) {
				infoFragment.beginSeek();
				infoFragment.seekBy(5000);
			}
			// Tracked, so that holding the key calls onKeyLongPress.
			event.startTracking();
			break;
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			if (infoFragment != null) {
				infoFragment.beginSeek();
				infoFragment.seekBy(-5000);
			}
			event.startTracking();
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Holding seeks by 15000 per long press on top of the 5000 from key down; onKeyUp ends the
		// seek.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			if (infoFragment != null) {
				infoFragment.seekBy(15000);
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			if (infoFragment != null) {
				infoFragment.seekBy(-15000);
			}
			break;
		default:
			return super.onKeyLongPress(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if (infoFragment != null)
				infoFragment.togglePlay();
			if (playButton != null)
				playButton.setPressed(false);
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			if (infoFragment != null)
				infoFragment.setPlaying(true);
			if (playButton != null)
				playButton.setPressed(false);
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
			if (infoFragment != null)
				infoFragment.setPlaying(false);
			if (playButton != null)
				playButton.setPressed(false);
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			if (infoFragment != null)
				infoFragment.playNext();
			if (nextButton != null)
				nextButton.setPressed(false);
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			if (infoFragment != null)
				infoFragment.playPrevious();
			if (prevButton != null)
				prevButton.setPressed(false);
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			if (infoFragment != null)
				infoFragment.endSeek();
			break;
		// INFO and the green key open the playlist, the red key reloads the list.
		case KeyEvent.KEYCODE_INFO:
		case KeyEvent.KEYCODE_PROG_GREEN:
			openPlaylist();
			break;
		case KeyEvent.KEYCODE_PROG_RED:
			reloadList();
			break;
		case KeyEvent.KEYCODE_PROG_YELLOW:
			if (infoFragment != null)
				infoFragment.handleYellowKey();
			break;
		case KeyEvent.KEYCODE_PROG_BLUE:
			if (infoFragment != null)
				infoFragment.handleBlueKey();
			break;
		default:
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

    protected void openPlaylist() {
        // Without a panel the player starts for result with code 16, which onActivityResult
        // matches; with a panel the list scrolls to the playing item.
        if (infoFragment == null) {
            startActivityForResult(new Intent("mobi.mivino.vega.action.VIEW_MUSIC")
                    .setPackage(getPackageName()), 16);
        } else {
            listFragment.showPlaying();
        }
    }

    protected void playShuffle() {
        // Loads the current folder with "shuffle" passed as the sort, in the panel or in the
        // player activity.
        if (infoFragment != null) {
            setPanelVisible(true);
            infoFragment.load(listFragment.getCurrentPath(),
                    "shuffle", true);
            return;
        }
        Intent intent = new Intent("mobi.mivino.vega.action.VIEW_MUSIC").setPackage(getPackageName());
        intent.putExtra("path", listFragment.getCurrentPath());
        intent.putExtra("sort", "shuffle");
        startActivity(intent);
    }

	@Override
	protected void reloadList() {
		listFragment.reload(true);
	}

	@Override
	protected void applySort(String sort) {
		listFragment.setSort(sort);
	}
}
