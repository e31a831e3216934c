/*
 * Tests the main screen's server list against the saved-server preference. Each test seeds that
 * list with saveServers and builds the activity with start. It then acts through created, which
 * answers the create screen opened from row 0, and through menu, which picks a row's context-menu
 * item. saved reads back what was stored. Row 0 is the "New server" entry, so saved index i shows
 * at list row i + 1. A stub media server, when a test starts one, is stopped after the test.
 */
package mobi.mivino.vega;

import static mobi.mivino.vega.VegaServerCreateActivityTest.dialog;
import static mobi.mivino.vega.VegaServerCreateActivityTest.row;
import static mobi.mivino.vega.VegaServerCreateActivityTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import mobi.mivino.vega.server.StubFolder;
import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import vegastub.StubMediaServer;

@RunWith(RobolectricTestRunner.class)
public class VegaMainActivityTest {
	private final Context m_ctx = RuntimeEnvironment.getApplication();
	private StubMediaServer m_server;
	private ActivityController<VegaMainActivity> m_control;
	private VegaMainActivity m_main;
	private ListView m_list;

	@After
	public void stop() {
		if (m_server != null)
			m_server.stop();
	}

	/** Saves servers given as type, uri, name. */
	public static void saveServers(String... fields) {
		ArrayList<ServerInfo> list = new ArrayList<ServerInfo>();
		for (int i = 0; i < fields.length; i += 3) {
			ServerInfo s = new ServerInfo();
			s.type = fields[i];
			s.uri = fields[i + 1];
			s.name = fields[i + 2];
			list.add(s);
		}
		VegaSession.getInstance().saveServerListPref(RuntimeEnvironment.getApplication(), list);
	}

	/**
	 * The list is saved before the activity is built so that creation reads the seeded servers.
	 * Idling the main looper lets posted work fill the list before the view is looked up.
	 */
	private void start(String... saved) {
		saveServers(saved);
		m_control = Robolectric.buildActivity(VegaMainActivity.class).setup();
		m_main = m_control.get();
		ShadowLooper.idleMainLooper();
		m_list = (ListView) m_main.findViewById(R.id.list);
	}

	/**
	 * Taps the new-server row and answers the activity it started for a result. A null type means
	 * RESULT_CANCELED with no data. Otherwise it is RESULT_OK with type, uri and name extras, plus
	 * "local-port" only when localPort is non-zero.
	 */
	private void created(String type, String uri, String name, int localPort) {
		m_list.performItemClick(null, 0, 0);
		Intent req = shadowOf(m_main).getNextStartedActivityForResult().intent;
		Intent result = type == null ? null : new Intent().putExtra("type", type).putExtra("uri", uri).putExtra("name", name);
		// Precondition: a non-zero localPort needs a non-null type, since result is null
		// otherwise.
		if (localPort != 0)
			result.putExtra("local-port", localPort);
		shadowOf(m_main).receiveResult(req, type == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The context menu of the visible child at row shows as an AlertDialog whose list item is
	 * clicked. Each idle lets the menu appear and then lets the chosen action run.
	 */
	private void menu(int row, int item) {
		m_list.showContextMenuForChild(m_list.getChildAt(row));
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reads the preference rather than the list view, so assertions check what was stored, not
	 * only what is drawn.
	 */
	private ServerInfo saved(int i) {
		return VegaSession.getInstance().loadServerListPref(m_ctx).get(i);
	}

	@Test
	public void startListsSavedServersUnderTheNewServerRow() {
		// A static entry and a remote entry with an empty name. A row shows name | detail: host
		// and port for static, the PIN in groups of four for remote.
		start("static", "127.0.0.1:9", "Den", "remote", "123456789012", "");
		assertEquals("Vega Free", m_main.getSupportActionBar().getTitle());
		assertEquals(3, m_list.getCount());
		assertEquals("New server | Find or enter a media server", row(m_list, 0));
		assertEquals("Den | 127.0.0.1, port 9", row(m_list, 1));
		assertEquals(" | PIN 1234 5678 9012", row(m_list, 2));
	}

	@Test
	public void contextMenuConnectsEditsResetsAndRemoves() throws Exception {
		// A stub server on port 8341 with the PIN of the saved remote entry, so both the remote
		// and the static entry reach it and pick up its reported name, Den.
		m_server = new StubMediaServer(StubFolder.create(), 8341, "Den", "123456789012", "-", "-", 14);
		m_server.start();
		start("remote", "123456789012", "Old", "static", "127.0.0.1:8341", "Box");
		// Per-remote account preferences are keyed by the PIN. A reset later must leave only
		// last_dir.
		SharedPreferences account = m_ctx.getSharedPreferences("vega.remote.123456789012", 0);
		account.edit().putString("username", "ann").putString("password", "pw").putBoolean("remember", true).putString("last_dir", "/M").commit();

		// Item 0 on row 1 (saved(0), the remote entry) connects by starting the server activity
		// with that entry's name, type and uri.
		menu(1, 0);
		Intent it = shadowOf(m_main).getNextStartedActivityForResult().intent;
		assertEquals(VegaServerActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("Old remote 123456789012", it.getStringExtra("name") + " " + it.getStringExtra("type") + " " + it.getStringExtra("uri"));

		// Item 1 edits. Saving tests the server and stores the name it reports, which arrives
		// asynchronously, hence Idle.until.
		menu(1, 1);
		AlertDialog d = dialog(m_main, "edit-remote-server");
		assertEquals("1234 5678 9012", ((EditText) d.findViewById(R.id.edit_pin)).getText().toString());
		save(d);
		Idle.until(() -> saved(0).name.equals("Den"));

		menu(2, 1);
		d = dialog(m_main, "edit-static-server");
		assertEquals("127.0.0.1 8341", ((EditText) d.findViewById(R.id.edit_host)).getText() + " " + ((EditText) d.findViewById(R.id.edit_port)).getText());
		save(d);
		Idle.until(() -> saved(1).name.equals("Den"));

		// Item 3 on the remote row clears the stored credentials but keeps last_dir.
		menu(1, 3);
		assertEquals("[last_dir]", account.getAll().keySet().toString());
		// Item 2 on the static row removes it, leaving the new-server row and the remote entry.
		menu(2, 2);
		assertEquals(2, m_list.getCount());
		assertEquals("remote", saved(0).type);
	}

	@Test
	public void failedTestOffersToSaveTheServerUntested() throws Exception {
		int port;
		// Takes a free loopback port and closes its socket, so nothing listens there and the
		// connection test fails.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		start();
		created("static", "127.0.0.1:" + port, "", 0);
		Idle.until(() -> m_main.getSupportFragmentManager().findFragmentByTag("invalid-server") != null);
		m_control.recreate(); // the dialog is not made again
		m_main = m_control.get();
		m_list = (ListView) m_main.findViewById(R.id.list);
		// The recreated activity has a new instance and list view, so the create step is repeated
		// to bring the invalid-server dialog back.
		created("static", "127.0.0.1:" + port, "", 0);
		Idle.until(() -> m_main.getSupportFragmentManager().findFragmentByTag("invalid-server") != null);
		// Saving from the invalid-server dialog stores the entry untested under the default name
		// "Server".
		save(dialog(m_main, "invalid-server"));
		assertEquals("Server | 127.0.0.1, port " + port, row(m_list, 1));
		assertEquals("Server", saved(0).name);
	}

	@Test
	public void leavingDuringATestClosesItsProgressAndReturningRunsItAgain() throws Exception {
		// A listening socket that is never accepted, so the connection test keeps waiting and its
		// progress dialog stays up.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		start();
		created("static", "127.0.0.1:" + silent.getLocalPort(), "", 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Leaving closes the progress dialog. Closing the socket then lets any retry fail, and
		// returning runs the test again, ending in the invalid-server dialog.
		m_control.pause().stop();
		silent.close();
		Idle.until(() -> !progress.isShowing());
		m_control.restart().start().resume();
		Idle.until(() -> m_main.getSupportFragmentManager().findFragmentByTag("invalid-server") != null);
	}

	@Test
	public void namedServerIsSavedUntestedReplacingAnEqualEntryElseAppended() {
		// A named result is saved without a test. The same type and uri replace the "Old" entry in
		// place, taking its local port of 9000.
		start("local", "uuid-a", "Old");
		created("local", "uuid-a", "Attic", 9000);
		assertEquals(2, m_list.getCount());
		assertEquals("Attic", saved(0).name);
		assertEquals(9000, saved(0).local_port);
		// A different server is appended as saved(1), shown at row 2. A cancelled result adds
		// nothing, so the count stays 3.
		created("static", "127.0.0.1:1", "Box", 0);
		created(null, null, null, 0);
		assertEquals(3, m_list.getCount());
		assertEquals("Box | 127.0.0.1, port 1", row(m_list, 2));
	}
}
