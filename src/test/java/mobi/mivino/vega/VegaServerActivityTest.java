/*
 * Robolectric tests of the server screen, VegaServerActivity, against a local StubMediaServer on
 * the loopback address. serve() creates a media folder, starts a server with a given user,
 * protocol version and version name, and saves it as the only static server. open() then launches
 * the screen with an intent that matches that saved entry. Connecting and logging in run
 * asynchronously, so dialog() and folders() wait with Idle.until until the tagged DialogFragment
 * is showing or the list reaches a count. The connection lives in the VegaSession singleton, so
 * tests call closeConnection() before opening the screen again when they want a fresh login, and
 * @After stops the server.
 */
package mobi.mivino.vega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import mobi.mivino.vega.activity.VegaImageListActivity;
import mobi.mivino.vega.server.StubFolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import vegastub.StubMediaServer;

@RunWith(RobolectricTestRunner.class)
public class VegaServerActivityTest {
	/**
	 * The application context, used for resource strings and to look up the per-server connection
	 * prefs.
	 */
	private final Context m_ctx = RuntimeEnvironment.getApplication();
	private StubMediaServer m_server;
	private File m_folder;
	/**
	 * The host:port of the current server; it is also the key, together with "static", for the
	 * connection prefs.
	 */
	private String m_uri;

	@After
	public void stop() {
		// Runs after every test, including the first, which never calls serve, so m_server may
		// still be null here.
		StubFolder.stop(m_server);
	}

	/** Starts the stand-in and saves it as the only server, a static one. */
	private void serve(String user, int version, String versionName) throws Exception {
		// The protocol test calls serve three times, so the previous server is stopped before a
		// new one takes its place.
		StubFolder.stop(m_server);
		m_folder = StubFolder.create();
		// Port 0 here; the port actually used is read back with getPort() when m_uri is built.
		m_server = new StubMediaServer(m_folder, 0, "Den", "123456789012", user, "secret", version).withVersionName(versionName);
		m_server.start();
		// The assignment inside the call also stores the new uri in m_uri for open() and prefs().
		VegaMainActivityTest.saveServers("static", m_uri = "127.0.0.1:" + m_server.getPort(), null);
	}

	private ActivityController<VegaServerActivity> open() {
		// The type, uri and name extras match the entry saved by serve, so the screen connects to
		// that server.
		Intent it = new Intent().putExtra("type", "static").putExtra("uri", m_uri).putExtra("name", "Den");
		return Robolectric.buildActivity(VegaServerActivity.class, it).setup();
	}

	private SharedPreferences prefs() {
		return VegaSession.getInstance().getConnectionPrefs(m_ctx, "static", m_uri);
	}

	private static AlertDialog dialog(final VegaActivity a, final String tag) throws Exception {
		// The fragment, its dialog and its showing state can each be missing while the
		// asynchronous work is still running, so all three are checked on every poll.
		Idle.until(() -> {
			DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getDialog() != null && f.getDialog().isShowing();
		});
		return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Runs whatever the button handler posted to the main looper before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	private static void login(VegaActivity a, String pass, boolean remember) throws Exception {
		AlertDialog d = dialog(a, "login");
		((TextView) d.findViewById(R.id.edit_user)).setText("ann");
		((TextView) d.findViewById(R.id.edit_pass)).setText(pass);
		((CheckBox) d.findViewById(R.id.toggle_remember)).setChecked(remember);
		click(d, AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Waits for an exact count, so a test fails by timing out if the server lists a different
	 * number of folders.
	 */
	private static ListView folders(VegaActivity a, final int count) throws Exception {
		final ListView list = (ListView) a.findViewById(R.id.list);
		Idle.until(() -> list.getAdapter().getCount() == count);
		return list;
	}

	private static String row(ListView list, int i) {
		View v = list.getAdapter().getView(i, null, list);
		// Reads which drawable resource the icon background was made from, and maps it to audio,
		// image or video, or to "?" for anything else.
		int icon = shadowOf(((ImageView) v.findViewById(R.id.image)).getBackground()).getCreatedFromResId();
		// Builds a row such as "Movies 3 items video" from the title, the description and the icon
		// kind.
		return ((TextView) v.findViewById(R.id.text_title)).getText() + " " + ((TextView) v.findViewById(R.id.text_description)).getText()
				+ " " + (icon == R.drawable.icon_folder_audio ? "audio" : icon == R.drawable.icon_folder_image ? "image" : icon == R.drawable.icon_folder_video ? "video" : "?");
	}

	@Test
	public void leavingDuringTheLoginClosesItsProgressAndReturningLogsInAgain() throws Exception {
		// A backlog of 1 on loopback; nothing is ever read from or written to this socket, so the
		// screen's connection gets no reply and its progress dialog stays up.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		VegaMainActivityTest.saveServers("static", m_uri = "127.0.0.1:" + silent.getLocalPort(), null);
		ActivityController<VegaServerActivity> c = open();
		Idle.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The screen is stopped while the progress dialog is still showing, and closing the socket
		// then makes the pending attempt fail in the background.
		c.pause().stop();
		silent.close();
		// The progress dialog has to go away even though the activity is stopped at this point.
		Idle.until(() -> !progress.isShowing());
		// When the screen comes back it tries the server again, and the socket is now closed, so
		// the connect-failed dialog appears.
		c.restart().start().resume();
		dialog(c.get(), "connect-failed");
	}

	@Test
	public void savedPrivateServerLogsInListsOpensAndRemembers() throws Exception {
		// User "ann" makes the server ask for a login; servers started with "-" reach the folder
		// list without a login dialog.
		serve("ann", 14, "2.0");
		// An empty extra folder becomes a fourth row with 0 items, and it gets the video icon.
		new File(m_folder, "Vol.2").mkdir();
		ActivityController<VegaServerActivity> c = open();
		// Cancelling the login finishes the screen, and closeConnection() below clears the session
		// before the next attempt.
		click(dialog(c.get(), "login"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(c.get().isFinishing());
		VegaSession.getInstance().closeConnection();
		c = open();
		login(c.get(), "wrong", false);
		// A wrong password gives the login-fail dialog, and OK on it shows the login dialog again.
		click(dialog(c.get(), "login-fail"), AlertDialog.BUTTON_POSITIVE);
		login(c.get(), "secret", false);
		ListView list = folders(c.get(), 4);
		assertEquals("Movies 3 items video", row(list, 0));
		assertEquals("Music 2 items audio", row(list, 1));
		assertEquals("Pictures 2 items image", row(list, 2));
		assertEquals("Vol.2 0 items video", row(list, 3));
		// Class names are relative to the mobi.mivino.vega package, so the image list sits in its
		// activity subpackage; each entry pairs a screen with the folder path passed to it.
		String[] screens = { "VegaVideoListActivity /Movies", "VegaMusicListActivity /Music", "activity.VegaImageListActivity /Pictures" };
		for (int i = 0; i < 3; i++) {
			list.performItemClick(null, i, i);
			Intent next = shadowOf(c.get()).getNextStartedActivity();
			assertEquals("mobi.mivino.vega." + screens[i], next.getComponent().getClassName() + " " + next.getStringExtra("path"));
		}
		// The screen is destroyed before the prefs are read, and by that point the login details
		// have been stored.
		c.pause().stop().destroy();
		SharedPreferences prefs = prefs();
		assertEquals("ann", prefs.getString("username", null));
		// Without remember, the user name is kept but the password is stored empty.
		assertEquals("", prefs.getString("password", null));

		VegaSession.getInstance().closeConnection();
		c = open();
		AlertDialog d = dialog(c.get(), "login");
		assertEquals("ann", ((TextView) d.findViewById(R.id.edit_user)).getText().toString());
		assertEquals("", ((TextView) d.findViewById(R.id.edit_pass)).getText().toString());
		login(c.get(), "secret", true);
		folders(c.get(), 4);
		c.pause().stop().destroy();
		assertEquals("secret", prefs.getString("password", null));

		VegaSession.getInstance().closeConnection();
		// With the password remembered and a last folder set, the next open skips the login and
		// goes straight to that folder's screen.
		prefs.edit().putString("last_dir", "/Movies/Series").commit();
		final VegaServerActivity a = open().get();
		Idle.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertNull(a.getSupportFragmentManager().findFragmentByTag("login"));
		Intent jump = shadowOf(a).getNextStartedActivity();
		// A path under /Movies opens the video list, with the full saved path passed along.
		assertEquals(VegaVideoListActivity.class.getName() + " /Movies/Series", jump.getComponent().getClassName() + " " + jump.getStringExtra("path"));
	}

	private static String message(VegaActivity a, String tag) throws Exception {
		return ((TextView) dialog(a, tag).findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void protocolAndServerVersionsGiveTheirDialogs() throws Exception {
		// Protocol 13 is below what the app accepts, so it gets the too-old dialog with a download
		// link and no connection is kept; 15 is too new.
		serve("-", 13, "2.0");
		assertEquals(m_ctx.getString(R.string.msg_server_too_old_download, "http://127.0.0.1/vega-server"), message(open().get(), "server-too-old"));
		assertNull(VegaSession.getInstance().getConnection());
		serve("-", 15, "2.0");
		assertEquals(m_ctx.getString(R.string.msg_server_too_new), message(open().get(), "server-too-new"));
		// Protocol 14 with version name 1.9 shows the deprecated warning, but the connection stays
		// and the three default folders are still listed.
		serve("-", 14, "1.9");
		VegaServerActivity a = open().get();
		assertEquals(m_ctx.getString(R.string.msg_server_deprecated, "http://127.0.0.1/vega-server"), message(a, "server-deprecated"));
		folders(a, 3);
	}

	@Test
	public void menuRefreshesTheListAndLogsOut() throws Exception {
		serve("-", 14, "2.0");
		VegaServerActivity a = open().get();
		folders(a, 3);
		RoboMenu menu = new RoboMenu(a);
		// Fills the RoboMenu the same way the platform would, so its items can be found by title.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// The folder is added after the first listing, so only Refresh can bring the count to 4.
		new File(m_folder, "Extra").mkdir();
		menu.findMenuItem(a.getString(R.string.menu_refresh)).click();
		folders(a, 4);
		menu.findMenuItem(a.getString(R.string.menu_logout)).click();
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals(VegaMainActivity.class.getName(), main.getComponent().getClassName());
		// Checked by mask, so other flags may also be set on this intent.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// The main screen is built from the logout intent before the session connection is
		// checked.
		Robolectric.buildActivity(VegaMainActivity.class, main).setup();
		assertNull(VegaSession.getInstance().getConnection());
	}

	@Test
	public void imageFolderOpensTheImageListOfItsImagesAndSubfolders() throws Exception {
		serve("-", 14, "2.0");
		// Copying one.png into a new Trip subfolder gives the Pictures folder a subfolder as well
		// as images, and gives Trip one image of its own.
		new File(m_folder, "Pictures/Trip").mkdir();
		Files.copy(new File(m_folder, "Pictures/one.png").toPath(), new File(m_folder, "Pictures/Trip/three.png").toPath());
		VegaServerActivity a = open().get();
		folders(a, 3).performItemClick(null, 2, 2);
		Activity images = Robolectric.buildActivity(VegaImageListActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) images.findViewById(android.R.id.list);
		Idle.until(() -> list.getAdapter().getCount() == 3);
		// The subfolder is listed first, followed by the images one and two.
		assertEquals("Trip one two", list.getAdapter().getItem(0) + " " + list.getAdapter().getItem(1) + " " + list.getAdapter().getItem(2));
		// Row 1 is an image, and its thumbnail has been loaded into a BitmapDrawable.
		assertNotNull(((BitmapDrawable) ((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.image)).getDrawable()).getBitmap());
		// Clicking the subfolder reloads the same list in place with Trip's content, and the title
		// becomes the full path.
		list.performItemClick(null, 0, 0);
		Idle.until(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0).toString().equals("three"));
		assertEquals("/Pictures/Trip", images.getTitle());
	}

	@Test
	public void rememberedLoginRejectedAsksAgainThenFailsAndDisconnects() throws Exception {
		serve("ann", 14, "2.0");
		// Stored credentials with remember on: the login dialog still appears, filled with them,
		// while a connection already exists.
		prefs().edit().putString("username", "ann").putString("password", "bad").putBoolean("remember", true).commit();
		VegaServerActivity a = open().get();
		assertEquals("bad", ((TextView) dialog(a, "login").findViewById(R.id.edit_pass)).getText().toString());
		assertNotNull(VegaSession.getInstance().getConnection());
		login(a, "worse", true);
		// Cancel on the second failure finishes the screen instead of asking again.
		click(dialog(a, "login-fail"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void unreachableServerShowsConnectFailedAndOkCloses() throws Exception {
		serve("-", 14, "2.0");
		// The server is stopped before the screen opens, so the saved address refuses the
		// connection.
		m_server.stop();
		VegaServerActivity a = open().get();
		click(dialog(a, "connect-failed"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertNull(VegaSession.getInstance().getConnection());
	}

	@Test
	public void lastFolderJumpNeedsAWholeFolderNameAndComingBackClearsIt() throws Exception {
		serve("-", 14, "2.0");
		// "/Musicals/x" begins with "/Music" but does not name a whole folder, so no screen is
		// started.
		prefs().edit().putString("last_dir", "/Musicals/x").commit();
		ActivityController<VegaServerActivity> c = open();
		folders(c.get(), 3);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		// Coming back to the screen resets last_dir to the root.
		c.pause().stop().restart();
		assertEquals("/", prefs().getString("last_dir", null));
	}

	private static Spinner spinner(View v) {
		// Depth-first search that returns the first Spinner found, or null if the tree has none.
		Spinner s = v instanceof Spinner ? (Spinner) v : null;
		for (int i = 0; s == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s = spinner(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private static String path(Spinner s) {
		String text = "";
		for (int i = 0; i < s.getAdapter().getCount(); i++)
			text += ((TextView) s.getAdapter().getView(i, null, s)).getText() + "<";
		return text;
	}

	@Test
	public void folderScreenPathListsParentsUpToTheServer() throws Exception {
		serve("-", 14, "2.0");
		// The server screen is opened and its list loaded before the video screen is built
		// directly from an intent with a nested path.
		folders(open().get(), 3);
		VegaVideoListActivity v = Robolectric.buildActivity(VegaVideoListActivity.class, new Intent().putExtra("path", "/Movies/Series")).setup().get();
		Spinner s = spinner(v.getWindow().getDecorView());
		assertEquals("Series<Movies<Den<", path(s));
		// Choosing the parent entry rebuilds the path from Movies and resets the selection to its
		// first entry.
		s.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("Movies<Den<", path(s));
		assertEquals(0, s.getSelectedItemPosition());
		// Index 1 is now the server entry, and choosing it finishes the folder screen.
		s.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertTrue(v.isFinishing());
	}
}
