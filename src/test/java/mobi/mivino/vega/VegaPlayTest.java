/*
 * Tests the video and audio players against a stub media server whose folder holds a 12 s WAV at
 * CLIP. serve logs the session connection's prepareVideo, seekVideo and closeVideo calls into
 * m_calls, with seconds rounded. It gives every ShadowMediaPlayer a duration (12 s for the clip, 2
 * s for anything else) and appends each created player to m_players. Tests can therefore check
 * both the server requests and the platform players in creation order. play stands in for the host
 * by firing the surface callbacks as the video view shows or hides. run advances the paused main
 * looper's clock, and playing(n) checks that exactly n players exist and the newest is started.
 */
package mobi.mivino.vega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mobi.mivino.vega.server.StubFolder;
import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import vegastub.StubMediaServer;

/** The video and audio players, started from the video information and video list screens. */
@RunWith(RobolectricTestRunner.class)
public class VegaPlayTest {
	private static final String CLIP = "/Movies/clip.mp4";
	private File m_root;
	private StubMediaServer m_server;
	private ActivityController<VegaVideoInfoActivity> m_info;
	// what the video player asked the server (seconds rounded), and each platform player made
	private final List<String> m_calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Filled in creation order, so index n is the n-th player made.
	 */
	private final List<ShadowMediaPlayer> m_players = new ArrayList<ShadowMediaPlayer>();

	/**
	 * Starts the stand-in on root with a "video" it knows the length of (12 s of WAV) at CLIP, as
	 * the platform's player does (any other file: 2 s), and gives the session a connection that
	 * notes in calls what the video player asks (a prepare with its path if paths); players gets
	 * each platform player made.
	 */
	public static StubMediaServer serve(File root, boolean paths, List<String> calls, List<ShadowMediaPlayer> players) throws Exception {
		// The clip is written before the server starts, so it is served from the first request.
		StubFolder.wav(new File(root, CLIP), 12);
		// Port 0 takes any free port; getPort gives the chosen one for the URIs below.
		StubMediaServer server = new StubMediaServer(root, 0, "Den", "123456789012", "-", "-", 14);
		server.start();
		ServerInfo info = new ServerInfo();
		info.type = "static";
		info.uri = "127.0.0.1:" + server.getPort();
		// Only logging is added. Play and seek are logged before the server call, but close only
		// after super returns, so "close" appears only once closing succeeded.
		StubFolder.login(new VegaServerConnection("127.0.0.1", server.getPort(), info) {
			public VideoPlayInfo prepareVideo(String p, double s, String a, String t, int b, String pr, String sc, boolean f, boolean q, boolean x) throws IOException {
				// Math.round gives rounded seconds, for example 6.4 gives "play 6".
				calls.add("play " + (paths ? p + " " : "") + Math.round(s));
				return super.prepareVideo(p, s, a, t, b, pr, sc, f, q, x);
			}

			public VideoSeekInfo seekVideo(String path, double seek) throws IOException {
				calls.add("seek " + Math.round(seek));
				return super.seekVideo(path, seek);
			}

			public void closeVideo(String path) throws IOException {
				super.closeVideo(path);
				calls.add("close " + path);
			}
		}, RuntimeEnvironment.getApplication());
		DataSource clip = DataSource.toDataSource("http://127.0.0.1:" + server.getPort() + "/file" + CLIP);
		// Only the clip's exact data source reports 12000 ms; any other source reports 2000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(clip) ? 12000 : 2000, 0));
		// Appends each created player, so player counts and indexes follow creation order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return server;
	}

	@Before
	public void start() throws Exception {
		// a second audio file
		m_root = StubFolder.create();
		// A copy of sound.wav as tone.wav gives the Movies folder two audio files to play in turn.
		Files.copy(new File(m_root, "Movies/sound.wav").toPath(), new File(m_root, "Movies/tone.wav").toPath());
		m_server = serve(m_root, false, m_calls, m_players);
	}

	@After
	public void stop() {
		StubFolder.stop(m_server);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + m_server.getPort() + "/file" + path;
	}

	private static void run(int ms) {
		// Moves the main looper's clock forward by ms and runs every task due by then; run(0) runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private boolean playing(int players) {
		// Precondition players >= 1: with an empty list, get(-1) would throw. For example
		// playing(2) needs exactly two players, the second STARTED.
		return m_players.size() == players && m_players.get(players - 1).getState() == ShadowMediaPlayer.State.STARTED;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Start, progress, stop is one drag. Progress counts seconds, and run(0) lets the seek posted
	 * by the release run.
	 */
	private static void drag(Activity a, int progress) {
		SeekBar bar = (SeekBar) a.findViewById(R.id.seek_bar);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		l.onProgressChanged(bar, progress, true);
		l.onStopTrackingTouch(bar);
		run(0);
	}

	/**
	 * Waits for the info rows to load and taps one. The info screen is then paused and stopped as
	 * the platform would, and the intent it started is returned.
	 */
	private Intent tapInfoRow(int row) throws Exception {
		final ListView rows = (ListView) m_info.get().findViewById(R.id.list);
		Idle.until(() -> rows.getAdapter().getCount() > 0);
		shadowOf(rows).performItemClick(row);
		m_info.pause().stop();
		return shadowOf(m_info.get()).getNextStartedActivity();
	}

	private Intent tapMoviesRow(int row) throws Exception {
		ActivityController<VegaVideoListActivity> list = Robolectric.buildActivity(VegaVideoListActivity.class, new Intent().putExtra("path", "/Movies")).setup();
		final ListView rows = (ListView) list.get().findViewById(R.id.list);
		// The Movies list is ready once all 5 rows are in.
		Idle.until(() -> rows.getAdapter().getCount() == 5);
		shadowOf(rows).performItemClick(row);
		list.pause().stop();
		return shadowOf(list.get()).getNextStartedActivity();
	}

	/** Starts a video player; the test does the host's part: a surface while the view is shown. */
	public static <T extends Activity> ActivityController<T> play(Class<T> cls, Intent it) {
		// Only create runs first, so the pre-draw listener is in place before the view is first
		// drawn.
		ActivityController<T> c = Robolectric.buildActivity(cls, it).create();
		final SurfaceView video = (SurfaceView) c.get().findViewById(R.id.video);
		final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
		// A one-element array holds the last shown state, since the lambda needs an effectively
		// final variable.
		final boolean[] made = { false };
		video.getViewTreeObserver().addOnPreDrawListener(() -> {
			// Callbacks fire only on a change of shown state: created and changed with the view's
			// size when it appears, destroyed when it hides.
			if (video.isShown() != made[0]) {
				made[0] = video.isShown();
				// The callbacks are iterated over a copy, so a callback that adds or removes one
				// does not break the loop.
				for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
					if (made[0]) {
						cb.surfaceCreated(holder);
						cb.surfaceChanged(holder, PixelFormat.OPAQUE, video.getWidth(), video.getHeight());
					} else
						cb.surfaceDestroyed(holder);
			}
			return true;
		});
		// visible() attaches the window so pre-draw runs and the surface is created; window focus
		// completes the start.
		return c.start().postCreate(null).resume().visible().windowFocusChanged(true);
	}

	@Test
	public void videoPlaysPausesSeeksZoomsAndIsOfferedForResume() throws Exception {
		m_info = Robolectric.buildActivity(VegaVideoInfoActivity.class, new Intent().putExtra("path", CLIP)).setup();
		ActivityController<VegaVideoPlayActivity> c = play(VegaVideoPlayActivity.class, tapInfoRow(0));
		VegaVideoPlayActivity a = c.get();
		Idle.until(() -> playing(1));
		// The first player streams the clip's /file URL.
		assertEquals(DataSource.toDataSource(url(CLIP)), m_players.get(0).getDataSource());
		View play = a.findViewById(R.id.btn_play);
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, m_players.get(0).getState());
		play.performClick();
		assertTrue(playing(1));

		// dragging closes the player; the server's preview shows until play (seek_pause by default)
		drag(a, 6);
		final ImageView image = (ImageView) a.findViewById(R.id.image);
		Idle.until(() -> image.getDrawable() != null);
		// The preview image from the server is 160 pixels wide, and the first player was released.
		assertEquals(160, image.getDrawable().getIntrinsicWidth());
		assertEquals(ShadowMediaPlayer.State.END, m_players.get(0).getState());
		// Play after the preview opens a second player at the dragged time, 6 s.
		play.performClick();
		Idle.until(() -> playing(2));
		assertEquals("00:06", text(a, R.id.text_time));

		// the button shows the mode a press gives: crop, fill, fit, then crop again
		View zoom = a.findViewById(R.id.btn_zoom);
		for (int icon : new int[] { R.drawable.icon_zoom_fill, R.drawable.icon_zoom_fit, R.drawable.icon_zoom_crop, R.drawable.icon_zoom_fill }) {
			zoom.performClick();
			assertEquals(icon, shadowOf(zoom.getBackground()).getCreatedFromResId());
		}

		// After 500 ms more, leaving closes the video. The log shows the first play, the seek for
		// the preview, the play from 6, then the close.
		run(500);
		c.pause().stop();
		Idle.until(() -> m_calls.contains("close " + CLIP));
		assertEquals(Arrays.asList("play 0", "seek 6", "play 6", "close " + CLIP), m_calls);
		// Four presses from crop end on fill, stored as zoom mode 1.
		assertEquals(1, VegaSession.getInstance().loadMediaPrefs(a, CLIP).zoomMode);
		m_info.restart().resume();
		// The info screen offers to resume where it was left: 6 s plus the 0.5 s played.
		assertEquals(6.5, tapInfoRow(0).getDoubleExtra("seek", 0), 0.1);
	}

	@Test
	public void videoWithoutSeekPauseGoesOnAfterPreviewAndALongPauseFallsBackToPreview() throws Exception {
		// With seek_pause off, play resumes by itself after the preview.
		VegaSession.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("seek_pause", false).commit();
		m_info = Robolectric.buildActivity(VegaVideoInfoActivity.class, new Intent().putExtra("path", CLIP)).setup();
		VegaVideoPlayActivity a = play(VegaVideoPlayActivity.class, tapInfoRow(0)).get();
		Idle.until(() -> playing(1));
		drag(a, 6);
		final ImageView image = (ImageView) a.findViewById(R.id.image);
		Idle.until(() -> image.getDrawable() != null);
		// Within 2.5 s of the preview a second player starts at 6 s without a press.
		run(2500);
		Idle.until(() -> playing(2));

		// paused for ten minutes: the player closes, the paused time is previewed, and play goes on from it
		run(1000);
		a.findViewById(R.id.btn_play).performClick();
		run(10 * 60 * 1000);
		Idle.until(() -> image.getDrawable() != null);
		assertEquals(ShadowMediaPlayer.State.END, m_players.get(1).getState());
		run(2500);
		Idle.until(() -> playing(3));
		assertEquals(Arrays.asList("play 0", "seek 6", "play 6", "seek 7", "play 7"), m_calls);
	}

	@Test
	public void videoOpensOnASurfaceMadeAfterTheOpen() throws Exception {
		m_info = Robolectric.buildActivity(VegaVideoInfoActivity.class, new Intent().putExtra("path", CLIP)).setup();
		// Built with setup rather than play, so no surface exists and the player waits at the
		// loading message.
		final VegaVideoPlayActivity a = Robolectric.buildActivity(VegaVideoPlayActivity.class, tapInfoRow(0)).setup().get();
		// The surface callbacks are fired by hand once loading shows; the player then opens on
		// that later surface.
		Idle.until(() -> text(a, R.id.text_progress).equals(a.getString(R.string.msg_loading)));
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.video)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			cb.surfaceCreated(holder);
		Idle.until(() -> playing(1));
	}

	@Test
	public void audioFilesOfAVideoFolderPlayInTurn() throws Exception {
		// Row 3 of Movies is sound.wav. The intent lists both audio files of the folder so they
		// play in turn.
		Intent it = tapMoviesRow(3);
		assertEquals(Arrays.asList("/Movies/sound.wav", "/Movies/tone.wav"), Arrays.asList(it.getStringArrayExtra("list")));
		VegaAudioPlayActivity a = Robolectric.buildActivity(VegaAudioPlayActivity.class, it).setup().get();
		Idle.until(() -> playing(1));
		assertEquals(DataSource.toDataSource(url("/Movies/sound.wav")), m_players.get(0).getDataSource());
		assertEquals("sound", text(a, R.id.text_song));
		assertEquals("00:02", text(a, R.id.text_duration));
		// the stand-in knows no artist, album or cover
		assertEquals(View.GONE, a.findViewById(R.id.text_artist).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.text_album).getVisibility());
		assertEquals(R.drawable.bg_default_album, shadowOf(((ImageView) a.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

		View play = a.findViewById(R.id.btn_play);
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, m_players.get(0).getState());
		play.performClick();
		drag(a, 1);
		// Dragging to 1 s sets the position to about 1000 ms.
		assertEquals(1000, m_players.get(0).getCurrentPositionRaw(), 50);

		// The remaining 1 s of sound's 2 s passes, so a second player opens on tone.
		run(1100);
		Idle.until(() -> playing(2));
		assertEquals("tone", text(a, R.id.text_song));
		// Each track change makes a new player: previous gives sound as the third, next gives tone
		// as the fourth.
		a.findViewById(R.id.btn_prev).performClick();
		Idle.until(() -> playing(3));
		assertEquals("sound", text(a, R.id.text_song));
		a.findViewById(R.id.btn_next).performClick();
		Idle.until(() -> playing(4));
		assertEquals("tone", text(a, R.id.text_song));
		// tone is last, so its end after 2 s finishes the activity.
		run(2100);
		assertTrue(a.isFinishing());
	}

	@Test
	public void audioSeekWhilePausedAndPreviousFromTheFirstWraps() throws Exception {
		ActivityController<VegaAudioPlayActivity> c = Robolectric.buildActivity(VegaAudioPlayActivity.class, tapMoviesRow(3)).setup();
		VegaAudioPlayActivity a = c.get();
		Idle.until(() -> playing(1));
		run(500);
		View play = a.findViewById(R.id.btn_play);
		// Pauses, then drags while paused. The saved state keeps the new time, 1000 ms, and play
		// resumes on the same first player at that time.
		play.performClick();
		drag(a, 1);
		Bundle saved = new Bundle();
		c.saveInstanceState(saved);
		assertEquals(1000, saved.getInt("time"), 50);
		play.performClick();
		run(0);
		assertTrue(playing(1));
		assertEquals(1000, m_players.get(0).getCurrentPositionRaw(), 50);

		// Previous from the first file wraps to the last, tone, in a new player starting at 0.
		a.findViewById(R.id.btn_prev).performClick();
		Idle.until(() -> playing(2));
		assertEquals("tone", text(a, R.id.text_song));
		assertEquals(0, m_players.get(1).getCurrentPositionRaw(), 50);

		// next, and away before its info comes
		c.windowFocusChanged(true);
		// An executor that drops tasks keeps next's info from ever arriving. The activity is left
		// before it comes, and the real executor is restored.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		a.findViewById(R.id.btn_next).performClick();
		c.pause().stop();
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Returning loads next's target again: tone wraps to sound in a third player.
		c.restart().start().resume();
		Idle.until(() -> playing(3));
		assertEquals(DataSource.toDataSource(url("/Movies/sound.wav")), m_players.get(2).getDataSource());
	}

	@Test
	public void audioIgnoresPlayWhilePreparingLoadsTheTrackChosenLastAndKeepsItsInfoWhenTurned() throws Exception {
		// Every source reports 2000 ms with a 500 ms preparation delay, so each player stays
		// preparing for 500 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 500));
		ActivityController<VegaAudioPlayActivity> c = Robolectric.buildActivity(VegaAudioPlayActivity.class, tapMoviesRow(3)).setup();
		VegaAudioPlayActivity a = c.get();
		Idle.until(() -> m_players.size() == 1);
		// as on a device, start while preparing is an error
		m_players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Play pressed while preparing is ignored rather than failing. Once prepared after 600 ms,
		// the player starts and no audio-fail dialog exists.
		a.findViewById(R.id.btn_play).performClick();
		run(600);
		assertTrue(playing(1));
		assertNull(a.getSupportFragmentManager().findFragmentByTag("audio-fail"));

		// next, then back while the next one's info is fetched
		a.findViewById(R.id.btn_next).performClick();
		a.findViewById(R.id.btn_prev).performClick();
		// Only one more player is made, for the track chosen last (sound), not for the passed-over
		// tone.
		Idle.until(() -> m_players.size() == 2);
		run(600);
		assertTrue(playing(2));
		assertEquals(DataSource.toDataSource(url("/Movies/sound.wav")), m_players.get(1).getDataSource());

		Configuration turned = new Configuration(a.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// After the orientation change the title, duration, seek range of 2 s and pause icon are
		// kept.
		c.configurationChange(turned);
		assertEquals("sound", text(a, R.id.text_song));
		assertEquals("00:02", text(a, R.id.text_duration));
		assertEquals(2, ((SeekBar) a.findViewById(R.id.seek_bar)).getMax());
		assertEquals(R.drawable.icon_pause, shadowOf(a.findViewById(R.id.btn_play).getBackground()).getCreatedFromResId());
	}

	@Test
	public void serverErrorWhilePreparingShowsFatalDialogThatCloses() throws Exception {
		Intent audio = tapMoviesRow(3);
		m_info = Robolectric.buildActivity(VegaVideoInfoActivity.class, new Intent().putExtra("path", CLIP)).setup();
		Intent video = tapInfoRow(0);
		// The files are deleted after both intents were taken, so each player fails on the server
		// side while preparing.
		new File(m_root, CLIP).delete();
		new File(m_root, "Movies/sound.wav").delete();

		final VegaVideoPlayActivity v = play(VegaVideoPlayActivity.class, video).get();
		final VegaAudioPlayActivity a = Robolectric.buildActivity(VegaAudioPlayActivity.class, audio).setup().get();
		Idle.until(() -> v.getSupportFragmentManager().findFragmentByTag("video-fail") != null
				&& a.getSupportFragmentManager().findFragmentByTag("audio-fail") != null);
		// Each fatal dialog's negative button finishes its activity.
		for (VegaActivity s : new VegaActivity[] { v, a }) {
			DialogFragment f = (DialogFragment) s.getSupportFragmentManager().findFragmentByTag(s == v ? "video-fail" : "audio-fail");
			((AlertDialog) f.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			run(0);
			assertTrue(s.isFinishing());
		}
	}
}
