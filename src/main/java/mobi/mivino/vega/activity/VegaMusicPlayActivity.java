/*
 * Player screen that hosts one MusicInfoFragment, built from the path and sort extras and told to
 * start playing. The fragment's callbacks set ad keywords from each track's file name, show an
 * error dialog when a playlist fails and finish the activity on a close request. Media keys work
 * as on the list screen: buttons are pressed on key down and actions run on key up, with seekBy
 * 5000 per press and 15000 while held. The search key and options menu are turned off.
 */
package mobi.mivino.vega.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import mobi.mivino.vega.VegaLicense;
import mobi.mivino.vega.R;
import mobi.mivino.vega.fragment.ErrorDialogFragment;
import mobi.mivino.vega.fragment.MusicInfoFragment;
import mobi.mivino.vega.fragment.MusicPlayerListener;
import mobi.mivino.vega.server.VegaServerConnection.AudioPlayInfo;
import mobi.mivino.vega.util.VegaStrings;

public class VegaMusicPlayActivity extends BaseActivity2 implements
		MusicPlayerListener {
	/**
	 * Always created in onCreate, so the key handlers use it and the buttons from onPostCreate
	 * without null checks.
	 */
	private MusicInfoFragment infoFragment;

    private VegaLicense ad;

	private ImageButton playButton;
	private ImageButton nextButton;
	private ImageButton prevButton;

	@Override
	public void onTrackChanged(Fragment fragment, AudioPlayInfo track) {
		// A null track leaves the keywords unchanged.
		if (track == null) {
			return;
		}

		String audioFile = VegaStrings.forFileName(track.path, false);

		ad.setAdKeywords(audioFile);
	}

	@Override
	public void onPlaylistLoaded(Fragment fragment, int playlistCount) {
		// A negative count marks a failed playlist; the dialog is shown under the "audio-fail"
		// tag.
		if (playlistCount < 0) {
            showAudioFailDialog();
		}
	}

    private void showAudioFailDialog() {
        ErrorDialogFragment.newInstance(R.string.title_audio_fail,
                R.string.msg_audio_fail).show(getSupportFragmentManager(), "audio-fail");
    }

	@Override
	public void onCloseRequested(Fragment fragment) {
		this.finish();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false ignores the search key.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        ad.refreshAd();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.view_music);

		String currentDir = null;

		Intent intent = getIntent();

		// A saved path wins over the intent's. Sort is always read from the intent because
		// onSaveInstanceState does not store it.
		if (savedInstanceState == null) {
			currentDir = intent.getStringExtra("path");
		} else {
			currentDir = savedInstanceState.getString("path");
		}
		String sort = intent.getStringExtra("sort");

		infoFragment = new MusicInfoFragment();
		Bundle args = new Bundle();
		args.putString("path", currentDir);
		args.putString("sort", sort);
		// play true asks the fragment to start playback after loading.
		args.putBoolean("play", true);
		infoFragment.setArguments(args);

		// Replaces what the fragment manager restored after the process was killed.
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.frag_music_info, infoFragment);
		t.commit();

        ad = VegaLicense.create(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the fragment's current path so a restored activity reopens the same music.
		outState.putString("path", infoFragment.getPath());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		View musicInfoView = infoFragment.getView();
		playButton = (ImageButton) musicInfoView.findViewById(R.id.btn_play);
		nextButton = (ImageButton) musicInfoView.findViewById(R.id.btn_next);
		prevButton = (ImageButton) musicInfoView.findViewById(R.id.btn_prev);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key down only presses the matching on-screen button; the action runs on key up.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			prevButton.setPressed(true);
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			nextButton.setPressed(true);
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			playButton.setPressed(true);
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			infoFragment.beginSeek();
			infoFragment.seekBy(5000);
			// Tracked, so that holding the key calls onKeyLongPress.
			event.startTracking();
			break;
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			infoFragment.beginSeek();
			infoFragment.seekBy(-5000);
			event.startTracking();
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			infoFragment.seekBy(15000);
			break;
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			infoFragment.seekBy(-15000);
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
			infoFragment.togglePlay();
			playButton.setPressed(false);
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			infoFragment.setPlaying(true);
			playButton.setPressed(false);
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
			infoFragment.setPlaying(false);
			playButton.setPressed(false);
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			infoFragment.playNext();
			nextButton.setPressed(false);
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			infoFragment.playPrevious();
			prevButton.setPressed(false);
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			infoFragment.endSeek();
			break;
		case KeyEvent.KEYCODE_PROG_YELLOW:
			infoFragment.handleYellowKey();
			break;
		case KeyEvent.KEYCODE_PROG_BLUE:
			infoFragment.handleBlueKey();
			break;
		default:
			// Unhandled keys return the superclass result directly.
			return super.onKeyUp(keyCode, event);
		}
		return handled;
	}
}
