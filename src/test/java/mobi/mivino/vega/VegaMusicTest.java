/*
 * Tests the music folder browser, the player activity and the playback service against a stub
 * media server over a temporary folder. connect adds an empty Music/Live folder and gives the two
 * Music tracks durations of 1 s and 3 s. list opens /Music and waits until its rows have loaded.
 * player hosts the service by hand: it creates it once, registers its binder for bindService, and
 * hands it each start intent the activity sends. serviceStopped checks for a stop request and
 * tears the service down, so the next player call builds a fresh one. m_intf is the service's
 * interface, polled by playing and by the assertions.
 */
package mobi.mivino.vega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import mobi.mivino.vega.server.StubFolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import vegastub.StubMediaServer;

@RunWith(RobolectricTestRunner.class)
public class VegaMusicTest {
	private final Application m_app = RuntimeEnvironment.getApplication();
	private final ComponentName m_name = new ComponentName(m_app, VegaMusicPlayService.class);
	private StubMediaServer m_server;
	private File m_root;
	/**
	 * Null while no service runs. player and serviceStopped keep it in step with the bindService
	 * registration.
	 */
	private ServiceController<VegaMusicPlayService> m_service;
	private VegaMusicPlayService.Interface m_intf;

	@Before
	public void connect() throws Exception {
		m_root = StubFolder.create();
		new File(m_root, "Music/Live").mkdir();
		m_server = StubFolder.connect(m_root, m_app);
		// As on a device: unbinding does not report a disconnect; the tracks last what the server says.
		shadowOf(m_app).setUnbindServiceCallsOnServiceDisconnected(false);
		String url = "http://127.0.0.1:" + m_server.getPort() + "/file/Music/";
		// Durations in milliseconds, which the rows show as 00:01 and 00:03.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "a_song.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "b_song.wav"), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@After
	public void stop() {
		if (m_service != null)
			m_service.destroy();
		StubFolder.stop(m_server);
	}

	/** The visible, non-empty texts of a view, space separated. */
	private static String texts(View v) {
		// A non-visible view, INVISIBLE or GONE, gives "", so hidden texts and whole hidden
		// subtrees drop out. A TextView gives its text. A group joins its children's texts
		// recursively, with a space only between two non-empty parts. For example "Live", "" and
		// "0 items" give "Live 0 items".
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = texts(((ViewGroup) v).getChildAt(i));
			s += s.length() > 0 && t.length() > 0 ? " " + t : t;
		}
		return s;
	}

	private static View row(ListView list, int i) {
		// The row is built fresh from the adapter instead of being taken from the on-screen child,
		// so it reflects the adapter's current state even when not laid out.
		return list.getAdapter().getView(i, null, list);
	}

	private static String rows(ListView list) {
		// Rows are joined with "|", for example "Live 0 items|a song 00:01|b song 00:03".
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s += (i > 0 ? "|" : "") + texts(row(list, i));
		return s;
	}

	private static int icon(View v) {
		// The resource id the background drawable was created from, which tells which icon a
		// button shows.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private ActivityController<VegaMusicListActivity> list() throws Exception {
		ActivityController<VegaMusicListActivity> c = Robolectric.buildActivity(VegaMusicListActivity.class,
				new Intent().putExtra("path", "/Music")).setup();
		final ListView list = (ListView) c.get().findViewById(R.id.list);
		// The list loads asynchronously, so the wait is for the last row's text.
		Idle.until(() -> rows(list).contains("b song 00:03"));
		return c;
	}

	/**
	 * Opens the player as `it` asks. startService runs the service (as the platform would), and
	 * from then on bindService delivers its binder.
	 */
	private ActivityController<VegaMusicPlayActivity> player(Intent it) {
		// The service is created only when none is running. onBind(null) gives the binder that
		// every later bindService receives until serviceStopped clears it.
		if (m_service == null) {
			m_service = Robolectric.buildService(VegaMusicPlayService.class).create();
			IBinder binder = m_service.get().onBind(null);
			shadowOf(m_app).setComponentNameAndServiceForBindService(m_name, binder);
			m_intf = ((VegaMusicPlayService.Binder) binder).asInterface();
		}
		ActivityController<VegaMusicPlayActivity> c = Robolectric.buildActivity(VegaMusicPlayActivity.class, it).setup();
		// The activity must have called startService for the player service. Its intent is then
		// delivered by hand with flags 0 and start id 1.
		Intent start = shadowOf(m_app).getNextStartedService();
		assertEquals(m_name, start.getComponent());
		m_service.withIntent(start).startCommand(0, 1);
		return c;
	}

	/** The service was stopped: it ends, and binding finds nothing any more. */
	private void serviceStopped() {
		assertEquals(m_name, shadowOf(m_app).getNextStoppedService().getComponent());
		m_service.destroy();
		m_service = null;
		// Registering null makes later binds find no service.
		shadowOf(m_app).setComponentNameAndServiceForBindService(m_name, null);
	}

	private void playing(final String name) throws Exception {
		// Waits for both conditions, since right after a track change the service may still report
		// the old path.
		Idle.until(() -> m_intf.isPlaying() && m_intf.getPath().equals("/Music/" + name));
	}

	@Test
	public void browsesAMusicFolder() throws Exception {
		VegaMusicListActivity a = list().get();
		ListView list = (ListView) a.findViewById(R.id.list);
		RoboMenu menu = OptionsMenu.of(a);
		assertEquals("Live 0 items|a song 00:01|b song 00:03", rows(list));
		assertFalse(OptionsMenu.item(menu, "Now playing").isVisible());

		// Row 0 is the Live folder. Opening it empties the list and adds a navigation entry,
		// giving 3; back restores the Music rows.
		list.performItemClick(row(list, 0), 0, 0);
		Idle.until(() -> list.getCount() == 0 && !a.isRefreshing());
		assertEquals(3, a.getSupportActionBar().getNavigationItemCount());
		a.onBackPressed();
		assertEquals("Live 0 items|a song 00:01|b song 00:03", rows(list));

		OptionsMenu.item(menu, "Sort by").click();
		ShadowLooper.idleMainLooper();
		// The third sort choice, index 2, lists b song before a song.
		DialogFragment sort = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("sort");
		ListView choices = ((AlertDialog) sort.getDialog()).getListView();
		choices.performItemClick(choices.getChildAt(2), 2, 2);
		Idle.until(() -> rows(list).equals("Live 0 items|b song 00:03|a song 00:01"));

		// A file removed on the server side disappears only after Refresh.
		new File(m_root, "Music/a_song.wav").delete();
		OptionsMenu.item(menu, "Refresh").click();
		Idle.until(() -> rows(list).equals("Live 0 items|b song 00:03"));

		// Back from the top folder goes up to the server screen with CLEAR_TOP and SINGLE_TOP set.
		a.onBackPressed();
		Intent up = shadowOf(a).getNextStartedActivity();
		assertEquals(VegaServerActivity.class.getName(), up.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
	}

	@Test
	public void playsATrackWithItsControls() throws Exception {
		ActivityController<VegaMusicListActivity> lc = list();
		ListView list = (ListView) lc.get().findViewById(R.id.list);
		list.performItemClick(row(list, 2), 2, 2);
		Intent it = shadowOf(lc.get()).getNextStartedActivity();
		// The player intent carries the list's sort order.
		assertEquals("name", it.getStringExtra("sort"));
		// The list is paused and stopped, as the platform does when the player covers it.
		lc.pause().stop();
		ActivityController<VegaMusicPlayActivity> pc = player(it);
		VegaMusicPlayActivity p = pc.get();
		playing("b_song.wav");
		assertEquals("b_song 00:00 00:03", texts(p.findViewById(R.id.root)));
		// The pause icon shows while playing; each click toggles both the playback and the icon.
		assertEquals(R.drawable.icon_pause, icon(p.findViewById(R.id.btn_play)));

		p.findViewById(R.id.btn_play).performClick();
		assertFalse(m_intf.isPlaying());
		assertEquals(R.drawable.icon_play, icon(p.findViewById(R.id.btn_play)));
		p.findViewById(R.id.btn_play).performClick();
		assertTrue(m_intf.isPlaying());

		SeekBar seek = (SeekBar) p.findViewById(R.id.seek_bar);
		// Drives the seek bar through its listener. Progress counts seconds, so 2 gives a time of
		// about 2000 ms.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seek);
		drag.onProgressChanged(seek, 2, true);
		drag.onStopTrackingTouch(seek);
		ShadowLooper.idleMainLooper();
		assertEquals(2000, m_intf.getTime(), 100);
		// a touch that does not move the thumb seeks nowhere
		drag.onStartTrackingTouch(seek);
		// Start and stop with no progress change in between leave the time at 2000.
		drag.onStopTrackingTouch(seek);
		ShadowLooper.idleMainLooper();
		assertEquals(2000, m_intf.getTime(), 100);

		// In name order b_song is last, so next wraps to a_song and previous from a_song wraps
		// back to b_song.
		p.findViewById(R.id.btn_next).performClick();
		playing("a_song.wav");
		assertEquals("a_song 00:00 00:01", texts(p.findViewById(R.id.root)));
		p.findViewById(R.id.btn_prev).performClick();
		playing("b_song.wav");

		// One press each: shuffle turns on and repeat goes to the folder mode, stored below as
		// audio_repeat 1.
		p.findViewById(R.id.btn_shuffle).performClick();
		p.findViewById(R.id.btn_repeat).performClick();
		assertEquals(R.drawable.icon_shuffle_on, icon(p.findViewById(R.id.btn_shuffle)));
		assertEquals(R.drawable.icon_repeat_folder, icon(p.findViewById(R.id.btn_repeat)));
		// Left while paused: the modes are kept for this server and the service stops.
		p.findViewById(R.id.btn_play).performClick();
		// The player is left while paused (the play click above paused it), so a stop request for
		// the service is expected.
		pc.pause().stop().destroy();
		serviceStopped();
		SharedPreferences prefs = VegaSession.getInstance().getConnectionPrefs(m_app);
		assertEquals(1, prefs.getInt("audio_repeat", 0));
		assertTrue(prefs.getBoolean("audio_shuffle", false));

		// A fresh service and player read back the stored shuffle and repeat modes.
		p = player(new Intent().putExtra("path", "/Music/a_song.wav").putExtra("sort", "name")).get();
		playing("a_song.wav");
		assertTrue(m_intf.isShuffleMode());
		assertEquals(R.drawable.icon_repeat_folder, icon(p.findViewById(R.id.btn_repeat)));
	}

	@Test
	public void musicPlaysOnAfterThePlayerUntilTheMainScreen() throws Exception {
		ActivityController<VegaMusicListActivity> lc = list();
		VegaMusicListActivity a = lc.get();
		ListView list = (ListView) a.findViewById(R.id.list);
		RoboMenu menu = OptionsMenu.of(a);
		list.performItemClick(row(list, 2), 2, 2);
		lc.pause().stop();
		ActivityController<VegaMusicPlayActivity> pc = player(shadowOf(a).getNextStartedActivity());
		playing("b_song.wav");
		pc.get().onBackPressed();
		pc.pause().stop().destroy();
		// Leaving the player by back while playing sends no stop request, and the music goes on.
		assertNull(shadowOf(m_app).getNextStoppedService());
		assertTrue(m_intf.isPlaying());

		lc.restart().resume();
		// One second lets the list pick up the playing track.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(OptionsMenu.item(menu, "Now playing").isVisible());
		View playing = row(list, 2);
		// The playing track, b song at row 2, gets the playing text colour and icon; the other
		// track keeps the tiny icon.
		assertEquals(m_app.getResources().getColor(R.color.text_playing), ((TextView) playing.findViewById(R.id.text_title)).getCurrentTextColor());
		assertEquals(R.drawable.icon_music_playing, icon(playing.findViewById(R.id.icon_audio)));
		assertEquals(R.drawable.icon_music_tiny, icon(row(list, 1).findViewById(R.id.icon_audio)));

		// From the Live subfolder, "Now playing" opens the player for a result on the track still
		// playing.
		list.performItemClick(row(list, 0), 0, 0);
		Idle.until(() -> list.getCount() == 0 && !a.isRefreshing());
		OptionsMenu.item(menu, "Now playing").click();
		// peek leaves the intent in place; it is reused below as the request to answer.
		Intent now = shadowOf(a).peekNextStartedActivityForResult().intent;
		lc.pause().stop();
		pc = player(now);
		ShadowLooper.idleMainLooper();
		assertEquals("b_song", ((TextView) pc.get().findViewById(R.id.text_song)).getText().toString());
		assertTrue(pc.get().findViewById(R.id.btn_play).isEnabled());
		pc.get().onBackPressed();
		pc.pause().stop().destroy();
		lc.restart();
		// A cancelled result brings the list back to /Music, with 2 navigation entries.
		shadowOf(a).receiveResult(now, Activity.RESULT_CANCELED, null);
		lc.resume();
		Idle.until(() -> rows(list).startsWith("Live"));
		assertEquals(2, a.getSupportActionBar().getNavigationItemCount());

		// Logging out goes to the main screen, which stops the service and clears the session's
		// connection.
		OptionsMenu.item(menu, "Log out").click();
		Intent out = shadowOf(a).getNextStartedActivity();
		Robolectric.buildActivity(VegaMainActivity.class, out).setup();
		serviceStopped();
		assertNull(VegaSession.getInstance().getConnection());
	}

	/** Lets `ms` of playback pass. */
	private static void pass(int ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void theEndOfATrackFollowsRepeatAndShuffle() throws Exception {
		// Repeat mode 1 is the folder mode, as stored by the button earlier.
		VegaSession.getInstance().getConnectionPrefs(m_app).edit().putInt("audio_repeat", 1).commit();
		Intent b = new Intent().putExtra("path", "/Music/b_song.wav").putExtra("sort", "name");
		ActivityController<VegaMusicPlayActivity> pc = player(b);
		playing("b_song.wav");
		// 3000 ms is b_song's length.
		pass(3000);
		playing("a_song.wav"); // repeat folder: the last track wraps to the first
		pc.get().findViewById(R.id.btn_repeat).performClick();
		pass(1000);
		playing("a_song.wav"); // repeat one
		pc.get().findViewById(R.id.btn_repeat).performClick();
		pass(1000);
		playing("b_song.wav"); // repeat off: on to the next track, and the folder's end ends it all
		// b_song is last in name order, so with repeat off its end finishes the player and stops
		// playback.
		pass(3000);
		assertTrue(pc.get().isFinishing());
		assertFalse(m_intf.isPlaying());
		pc.pause().stop().destroy();
		serviceStopped();

		pc = player(b);
		playing("b_song.wav");
		// Shuffle from b_song leaves a_song as the only unplayed track; after its 1 s the player
		// finishes.
		pc.get().findViewById(R.id.btn_shuffle).performClick();
		pass(3000);
		playing("a_song.wav"); // shuffle plays the tracks not played yet, then ends
		pass(1000);
		assertTrue(pc.get().isFinishing());
	}

	@Test
	public void failuresShowAFatalDialog() throws Exception {
		// A missing track gives the player an audio-fail dialog.
		new File(m_root, "Music/b_song.wav").delete();
		VegaMusicPlayActivity p = player(new Intent().putExtra("path", "/Music/b_song.wav")).get();
		Idle.until(() -> p.getSupportFragmentManager().findFragmentByTag("audio-fail") != null);

		// A missing folder gives the list a connect-failed dialog, and its negative button
		// finishes the list.
		VegaMusicListActivity a = Robolectric.buildActivity(VegaMusicListActivity.class,
				new Intent().putExtra("path", "/Music/Gone")).setup().get();
		Idle.until(() -> a.getSupportFragmentManager().findFragmentByTag("connect-failed") != null);
		AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("connect-failed")).getDialog();
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}
}
