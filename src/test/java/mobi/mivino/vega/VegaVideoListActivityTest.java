/*
 * Tests the folder list screen against a stub server over a fresh stub folder, started before and
 * stopped after each test. The tests browse into a folder and back, checking that the scroll
 * position is restored, move through the action bar's path list, sort through the menu's dialog,
 * refresh, log out, and hit a listing error. Rows are read by rendering them through the list's
 * adapter, and waits use Idle.until because listing and media info arrive asynchronously. text is
 * package-visible so that other screen tests can import it.
 */
package mobi.mivino.vega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.nio.file.Files;

import mobi.mivino.vega.server.StubFolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import vegastub.StubMediaServer;

@RunWith(RobolectricTestRunner.class)
public class VegaVideoListActivityTest {
	private StubMediaServer m_server;
	private File m_root;

	@Before
	public void start() throws Exception {
		m_root = StubFolder.create();
		m_server = StubFolder.connect(m_root, RuntimeEnvironment.getApplication());
	}

	@After
	public void stop() {
		StubFolder.stop(m_server);
	}

	/**
	 * Reads the text of the TextView with this id inside v; a missing id throws
	 * NullPointerException.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String row(ListView list, int pos, int id) {
		return text(list.getAdapter().getView(pos, null, list), id);
	}

	/** The action bar's path list. */
	private static Spinner pathBar(View v) {
		// Searches depth first, children before the view itself, and gives the first Spinner
		// found, or null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Spinner s = pathBar(((ViewGroup) v).getChildAt(i));
			if (s != null)
				return s;
		}
		return v instanceof Spinner ? (Spinner) v : null;
	}

	/** Builds the screen's options menu as the window does and taps the item titled title. */
	private static void tapMenu(Activity a, int title) {
		MenuBuilder m = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		// Every item whose title matches is performed, not only the first; the looper is then
		// idled so posted dialogs appear.
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getTitle().equals(a.getString(title)))
				m.performItemAction(m.getItem(i), 0);
		ShadowLooper.idleMainLooper();
	}

	private static VegaVideoListActivity open(String path) {
		return Robolectric.buildActivity(VegaVideoListActivity.class, new Intent().putExtra("path", path)).setup().get();
	}

	@Test
	public void browsesOpensGoesBackAndUpThePath() throws Exception {
		// Twelve folders, A10 to A21, come before Series, so the listing has 15 rows: Series at
		// 12, then film at 13 and sound at 14.
		for (int i = 10; i < 22; i++)
			new File(m_root, "Movies/A" + i).mkdir();
		VegaVideoListActivity a = open("/Movies");
		ListView list = (ListView) a.findViewById(R.id.list);
		// The duration texts are also awaited, as media info fills rows after the listing itself.
		Idle.until(() -> list.getCount() == 15 && row(list, 13, R.id.text_duration).length() > 0 && row(list, 14, R.id.text_duration).length() > 0);
		assertEquals("Series", row(list, 12, R.id.text_title));
		assertEquals("0 items", row(list, 12, R.id.text_description));
		assertEquals("film 5KB 00:00 0x0", row(list, 13, R.id.text_title) + " " + row(list, 13, R.id.text_size) + " "
				+ row(list, 13, R.id.text_duration) + " " + row(list, 13, R.id.text_dims));
		assertEquals("sound 16KB 00:02", row(list, 14, R.id.text_title) + " " + row(list, 14, R.id.text_size) + " "
				+ row(list, 14, R.id.text_duration));
		assertEquals(View.VISIBLE, list.getAdapter().getView(14, null, list).findViewById(R.id.icon_audio).getVisibility());
		// Row 12 starts off-screen, which lets the later check prove that Back restores the scroll
		// position.
		assertTrue(list.getLastVisiblePosition() < 12);

		// Series is empty; opening it gives a path bar of three entries, the last reading "Den".
		list.performItemClick(null, 12, 12);
		Idle.until(() -> list.getCount() == 0);
		Spinner bar = pathBar(a.getWindow().getDecorView());
		assertEquals(3, bar.getCount());
		assertEquals("Den", ((TextView) bar.getAdapter().getView(2, null, bar)).getText());
		a.onBackPressed();
		// Back to /Movies: the 15 rows return, and the list is scrolled so that row 12 shows
		// again.
		Idle.until(() -> list.getCount() == 15 && list.getChildCount() > 0);
		assertTrue(list.getFirstVisiblePosition() <= 12 && 12 <= list.getLastVisiblePosition());

		list.performItemClick(null, 12, 12);
		Idle.until(() -> list.getCount() == 0);
		// Picking the second path-bar entry reloads the 15-row listing and leaves the bar two
		// entries long.
		bar.setSelection(1);
		Idle.until(() -> list.getCount() == 15);
		assertEquals(2, bar.getCount());
		// Back from this level starts VegaServerActivity.
		a.onBackPressed();
		assertEquals(VegaServerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sortsRefreshesAndLogsOut() throws Exception {
		// film is modified now and sound a minute earlier, so date order differs from name order.
		new File(m_root, "Movies/film.mp4").setLastModified(System.currentTimeMillis());
		new File(m_root, "Movies/sound.wav").setLastModified(System.currentTimeMillis() - 60000);
		VegaVideoListActivity a = open("/Movies");
		ListView list = (ListView) a.findViewById(R.id.list);
		// By default row 1 is film, after Series at row 0.
		Idle.until(() -> list.getCount() == 3 && row(list, 1, R.id.text_title).equals("film"));
		// Pairs of the order picked and the title then expected at row 1: dialog item 2 (size)
		// puts sound, 16KB, before film, 5KB; item 1 (date) puts the newer film first.
		String[] orders = { "size", "sound", "date", "film" };
		for (int i = 0; i < orders.length; i += 2) {
			tapMenu(a, R.string.menu_sorting);
			AlertDialog sort = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("sort")).getDialog();
			int pos = i == 0 ? 2 : 1;
			sort.getListView().performItemClick(null, pos, pos);
			String first = orders[i + 1];
			Idle.until(() -> row(list, 1, R.id.text_title).equals(first));
		}

		// A copy of sound.wav, named clip.wav, shows only after a refresh.
		Files.copy(new File(m_root, "Movies/sound.wav").toPath(), new File(m_root, "Movies/clip.wav").toPath());
		// Refresh is offered once the listing, media info included, is done.
		Idle.until(() -> !a.isRefreshing());
		tapMenu(a, R.string.menu_refresh);
		Idle.until(() -> list.getCount() == 4);
		assertEquals("clip", row(list, 1, R.id.text_title));

		// Logout starts VegaMainActivity with exactly CLEAR_TOP and SINGLE_TOP as flags.
		tapMenu(a, R.string.menu_logout);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(VegaMainActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, it.getFlags());
	}

	@Test
	public void aListingErrorShowsTheFatalDialog() throws Exception {
		// A path that does not exist on the server shows the "connect-failed" dialog, whose
		// negative button finishes the screen.
		VegaVideoListActivity a = open("/Nowhere");
		Idle.until(() -> a.getSupportFragmentManager().findFragmentByTag("connect-failed") != null);
		AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("connect-failed")).getDialog();
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}
}
