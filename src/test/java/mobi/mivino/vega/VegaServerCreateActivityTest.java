/*
 * Robolectric tests of the add-server screen, VegaServerCreateActivity, whose list has a row for a
 * PIN-based remote server (row 0), a row for a static host (row 1), and rows for servers found on
 * the local network. open() drives the activity through its lifecycle one step at a time, waits
 * for the list to report a change, then clicks a row and returns that row's dialog. The dialogs
 * are DialogFragments looked up by tag, and save() presses their positive button. The screen's
 * result intent carries type, uri and name, and the main screen shows that result as a new entry.
 * @After destroys the activity and stops every server started through server().
 */
package mobi.mivino.vega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.mivino.vega.server.StubFolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import vegastub.StubMediaServer;

@RunWith(RobolectricTestRunner.class)
public class VegaServerCreateActivityTest {
	private final ArrayList<StubMediaServer> m_servers = new ArrayList<StubMediaServer>();
	private ActivityController<VegaServerCreateActivity> m_create;

	@After
	public void stop() {
		if (m_create != null)
			m_create.destroy();
		for (StubMediaServer s : m_servers)
			s.stop();
	}

	/**
	 * In the first test, only the server given a nonzero discovery value, Attic, shows up in the
	 * create list.
	 */
	StubMediaServer server(int port, String name, int discovery) throws Exception {
		StubMediaServer s = new StubMediaServer(StubFolder.create(), port, name, "123456789012", "-", "-", 14).withDiscovery(discovery);
		m_servers.add(s);
		s.start();
		return s;
	}

	/**
	 * Idles the looper once and then looks up the fragment without waiting, so the dialog must
	 * already exist after that single idle.
	 */
	static AlertDialog dialog(FragmentActivity a, String tag) {
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static void save(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String row(ListView list, int pos) {
		View v = list.getAdapter().getView(pos, null, list);
		return ((TextView) v.findViewById(R.id.text_title)).getText() + " | " + ((TextView) v.findViewById(R.id.text_description)).getText();
	}

	private AlertDialog open(int row, String tag) throws Exception {
		// Only create() at first, so the observer is registered before start and resume can change
		// the adapter.
		m_create = Robolectric.buildActivity(VegaServerCreateActivity.class).create();
		ListView list = (ListView) m_create.get().findViewById(R.id.list);
		final boolean[] listening = { false };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				listening[0] = true;
			}
		});
		m_create.start().postCreate(null).resume().visible();
		Idle.until(() -> listening[0]); // the discovery is open, so @After closes it
		list.performItemClick(null, row, row);
		return dialog(m_create.get(), tag);
	}

	@Test
	public void serverIsFoundOrEnteredThenTestedAndNamedByTheMainScreen() throws Exception {
		server(8341, "Den", 0);
		StubMediaServer attic = server(0, "Attic", 8342);
		VegaMainActivity main = Robolectric.buildActivity(VegaMainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView servers = (ListView) main.findViewById(R.id.list);
		servers.performItemClick(null, 0, 0);
		// Taken as a start-for-result, so the created server can be handed back to the main screen
		// with receiveResult.
		Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
		m_create = Robolectric.buildActivity(VegaServerCreateActivity.class, req).setup();
		VegaServerCreateActivity create = m_create.get();
		ListView list = (ListView) create.findViewById(R.id.list);
		// Three rows: the two fixed rows and Attic, which drops out again once it is stopped.
		Idle.until(() -> list.getCount() == 3);
		assertEquals("Attic | Server found on the local network (127.0.0.1)", row(list, 2));
		attic.stop();
		Idle.until(() -> list.getCount() == 2);

		list.performItemClick(null, 0, 0);
		AlertDialog pin = dialog(create, "add-remote-server");
		((EditText) pin.findViewById(R.id.edit_pin)).setText("123456789012");
		save(pin);
		assertTrue(create.isFinishing());
		// Delivers the create screen's result code and intent back to the main screen, as the
		// platform would.
		shadowOf(main).receiveResult(req, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		Idle.until(() -> servers.getCount() == 2);
		// The main screen fills in the name Den for the new entry and shows the PIN in groups of
		// four.
		assertEquals("Den | PIN 1234 5678 9012", row(servers, 1));
	}

	@Test
	public void pinDialogGroupsTwelveDigitsAndSavesOnlyAFullPin() throws Exception {
		AlertDialog d = open(0, "add-remote-server");
		EditText pin = (EditText) d.findViewById(R.id.edit_pin);
		Button save = d.getButton(DialogInterface.BUTTON_POSITIVE);
		// Save stays disabled until all twelve digits are present.
		assertFalse(save.isEnabled());
		pin.append("1234");
		pin.append("5");
		assertEquals("1234 5", pin.getText().toString());
		// A full lifecycle cycle must keep the partly typed PIN.
		m_create.pause().stop().restart().start().resume();
		assertEquals("1234 5", pin.getText().toString());
		// Non-digits are dropped, and digits beyond twelve are cut off: this text has 1234 5, then
		// 6, 78, 90 and 12345, and only 123456789012 is kept.
		pin.append("6x78-90 12345");
		assertEquals("1234 5678 9012", pin.getText().toString());
		assertTrue(save.isEnabled());
		// Deleting index 13 removes the final 2, leaving eleven digits, so save is disabled again.
		pin.getText().delete(13, 14);
		assertFalse(save.isEnabled());
		pin.append("7");
		save(d);
		Intent r = shadowOf(m_create.get()).getResultIntent();
		// The uri is the twelve digits without spaces and the name is empty, which is why the
		// expected text ends with a space.
		assertEquals("remote 123456789017 ", r.getStringExtra("type") + " " + r.getStringExtra("uri") + " " + r.getStringExtra("name"));
	}

	@Test
	public void hostDialogDropsForeignCharactersAndNeedsHostAndPort() throws Exception {
		AlertDialog d = open(1, "add-static-server");
		EditText host = (EditText) d.findViewById(R.id.edit_host);
		Button save = d.getButton(DialogInterface.BUTTON_POSITIVE);
		// Space, colon and slash are removed, while letters, digits, underscore and dot stay,
		// giving "myhost80x_1.lan".
		host.setText("my host:80/x_1.lan");
		// A host alone is not enough; save also needs a port.
		assertFalse(save.isEnabled());
		((EditText) d.findViewById(R.id.edit_port)).setText("8080");
		m_create.pause().stop().restart().start().resume();
		assertEquals("myhost80x_1.lan", host.getText().toString());
		assertTrue(save.isEnabled());
		save(d);
		Intent r = shadowOf(m_create.get()).getResultIntent();
		// The uri joins the host and the port with a colon, and no local-port extra is added for a
		// static server.
		assertEquals("static myhost80x_1.lan:8080", r.getStringExtra("type") + " " + r.getStringExtra("uri"));
		assertFalse(r.hasExtra("local-port"));
	}
}
