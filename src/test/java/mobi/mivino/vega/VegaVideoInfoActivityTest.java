/*
 * Tests the media info screen against a stub media server that is started over a fresh stub folder
 * before each test and stopped after it. The open helper builds the screen for a path and waits
 * until either its action list fills or the "info-fail" dialog appears, so it serves both the
 * success and the failure cases. The tests read the header texts and the rows, tap rows and check
 * the intent that starts a player and the saved media choices.
 */
package mobi.mivino.vega;

import static mobi.mivino.vega.VegaVideoListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import mobi.mivino.vega.server.StubFolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import vegastub.StubMediaServer;

@RunWith(RobolectricTestRunner.class)
public class VegaVideoInfoActivityTest {
	private StubMediaServer m_server;

	@Before
	public void start() throws Exception {
		m_server = StubFolder.connect(StubFolder.create(), RuntimeEnvironment.getApplication());
	}

	@After
	public void stop() {
		StubFolder.stop(m_server);
	}

	/**
	 * Polls with Idle.until rather than idling once, since the info arrives from the server
	 * asynchronously.
	 */
	private static ActivityController<VegaVideoInfoActivity> open(String path) throws Exception {
		ActivityController<VegaVideoInfoActivity> c = Robolectric.buildActivity(VegaVideoInfoActivity.class, new Intent().putExtra("path", path)).setup();
		ListView list = (ListView) c.get().findViewById(R.id.list);
		Idle.until(() -> list.getCount() > 0 || c.get().getSupportFragmentManager().findFragmentByTag("info-fail") != null);
		return c;
	}

	/**
	 * Renders row pos through the adapter with no recycled view and joins its title and
	 * description with ": ".
	 */
	private static String row(ListView list, int pos) {
		View v = list.getAdapter().getView(pos, null, list);
		return text(v, R.id.text_title) + ": " + text(v, R.id.text_description);
	}

	@Test
	public void showsAVideoWithItsSavedChoicesAndPlaysIt() throws Exception {
		VegaSession session = VegaSession.getInstance();
		// Choices are saved before the screen opens: seek 30 s, audio "fr", subtitle "!", so a
		// Resume row from 00:30 is expected.
		VegaSession.MediaPrefs p = session.loadMediaPrefs(RuntimeEnvironment.getApplication(), "/Movies/film.mp4");
		p.seek = 30;
		p.audioLanguage = "fr";
		p.subtitleLanguage = "!";
		session.saveMediaPrefs(RuntimeEnvironment.getApplication(), p);

		ActivityController<VegaVideoInfoActivity> c = open("/Movies/film.mp4");
		VegaVideoInfoActivity a = c.get();
		View top = a.getWindow().getDecorView();
		assertEquals("00:00 0x0 5KB MP4 film", text(top, R.id.text_duration) + " " + text(top, R.id.text_dims) + " "
				+ text(top, R.id.text_size) + " " + text(top, R.id.text_ext) + " " + a.getSupportActionBar().getTitle());
		ListView list = (ListView) a.findViewById(R.id.list);
		// Three rows for a video: Resume, Play and Bandwidth, the last at 256 kbit/s when nothing
		// is set.
		assertEquals(3, list.getCount());
		assertEquals("Resume: Play from 00:30", row(list, 0));
		assertEquals("Play: Play from the beginning", row(list, 1));
		assertEquals("Bandwidth: 256 kbit/s", row(list, 2));

		// Tapping the bandwidth row opens the "select-bandwidth" dialog; its item 5 sets 1024
		// kbit/s, and the row shows it at once.
		list.performItemClick(null, 2, 2);
		ShadowLooper.idleMainLooper();
		AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("select-bandwidth")).getDialog();
		d.getListView().performItemClick(null, 5, 5);
		assertEquals("Bandwidth: 1024 kbit/s", row(list, 2));

		// Resume starts the video player. Every default passed to the getExtra calls differs from
		// the value expected, so each extra must really be present: seek 30.0, bandwidth 1024 ×
		// 1000 = 1024000, fast_play false although the default asked for is true.
		list.performItemClick(null, 0, 0);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(VegaVideoPlayActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("/Movies/film.mp4 30.0 0.0 fr ! 1024000 android httplive landscape false false false false true",
				it.getStringExtra("path") + " " + it.getDoubleExtra("seek", -1) + " " + it.getDoubleExtra("duration", -1) + " "
				+ it.getStringExtra("audio") + " " + it.getStringExtra("subtitle") + " " + it.getIntExtra("bandwidth", 0) + " "
				+ it.getStringExtra("codec") + " " + it.getStringExtra("protocol") + " " + it.getStringExtra("orientation") + " "
				+ it.getBooleanExtra("fast_play", true) + " " + it.getBooleanExtra("square_pixel", true) + " "
				+ it.getBooleanExtra("soft_filter", true) + " " + it.getBooleanExtra("boost_ac3", true) + " "
				+ it.getBooleanExtra("seek_pause", false));

		// Pausing the screen must keep the saved seek and languages as they were.
		c.pause();
		VegaSession.MediaPrefs q = session.loadMediaPrefs(a, "/Movies/film.mp4");
		assertEquals("30.0 fr !", q.seek + " " + q.audioLanguage + " " + q.subtitleLanguage);
	}

	@Test
	public void anAudioFileOffersPlayOnly() throws Exception {
		// A wav file gets one row, the audio icon and a 00:02 duration, and its tap starts the
		// audio player with the same path.
		VegaVideoInfoActivity a = open("/Movies/sound.wav").get();
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals(1, list.getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.icon_audio).getVisibility());
		assertEquals("00:02", text(a.getWindow().getDecorView(), R.id.text_duration));
		list.performItemClick(null, 0, 0);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(VegaAudioPlayActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("/Movies/sound.wav", it.getStringExtra("path"));
	}

	@Test
	public void anInfoFailureShowsTheFatalDialog() throws Exception {
		// A file the server cannot describe shows the "info-fail" dialog, and its negative button
		// finishes the screen.
		VegaVideoInfoActivity a = open("/Movies/gone.mp4").get();
		AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("info-fail")).getDialog();
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}
}
