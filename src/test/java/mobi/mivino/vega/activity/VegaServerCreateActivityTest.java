/*
 * Checks what the create screen hands back for each way of adding a server. Tests open the screen
 * with the CREATE_SERVER action through open(), tap rows of the action list to get the PIN or
 * host-and-port dialog, and watch the Save button as text is typed. result() flattens the returned
 * intent into one string for comparison. The discovery tests start a StubMediaServer that
 * announces itself and wait for the screen's local list to fill. stop() runs after every test and
 * tears down both the screen and the server, so every test must call open() first.
 */
package mobi.mivino.vega.activity;

import static mobi.mivino.vega.activity.VegaMainActivityTest.dialog;
import static mobi.mivino.vega.activity.VegaMainActivityTest.press;
import static mobi.mivino.vega.activity.VegaMainActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;

import mobi.mivino.vega.Idle;
import mobi.mivino.vega.R;
import mobi.mivino.vega.server.StubFolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import vegastub.StubMediaServer;

/** The create screen, started as the main screen starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VegaServerCreateActivityTest {
    /**
     * Set only by open(); stop() uses it unguarded, so a test that never opens the screen would
     * fail in teardown.
     */
    private ActivityController<VegaServerCreateActivity> screen;
    /**
     * Assigned only by the discovery tests; in the others it stays null and is still passed to
     * StubFolder.stop.
     */
    private StubMediaServer server;

    @After
    public void stop() {
        // Walks the rest of the lifecycle in order so the screen and its fragments are destroyed
        // before the next test.
        screen.pause().stop().destroy();
        StubFolder.stop(server);
    }

    private VegaServerCreateActivity open() {
        // setup() runs create, start and resume, so the fragments and their lists exist when
        // open() returns.
        screen = Robolectric.buildActivity(VegaServerCreateActivity.class, new Intent("mobi.mivino.vega.action.CREATE_SERVER")).setup();
        return screen.get();
    }

    private static AbsListView list(VegaServerCreateActivity create, int fragment) {
        // Both lists are found the same way: the fragment by its container id, then the R.id.list
        // view inside its layout.
        return (AbsListView) create.getSupportFragmentManager().findFragmentById(fragment).getView().findViewById(R.id.list);
    }

    private static AlertDialog action(VegaServerCreateActivity create, int pos, String tag) {
        // Tapping a row shows a dialog fragment; the shared dialog helper looks it up by its tag.
        list(create, R.id.frag_action_list).performItemClick(null, pos, pos);
        return dialog(create, tag);
    }

    private static String result(VegaServerCreateActivity create) {
        // A screen that has not finished has set no result, so these checks come before reading
        // the intent.
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Intent r = shadowOf(create).getResultIntent();
        // Missing string extras print as "null" and a missing port as 0, so a PIN result reads
        // "null remote 123456789012 null 0".
        return r.getStringExtra("name") + " " + r.getStringExtra("type") + " " + r.getStringExtra("uri") + " " + r.getStringExtra("local-address")
                + " " + r.getIntExtra("local-port", 0);
    }

    static boolean saveEnabled(AlertDialog d) {
        // The positive button is Save; its enabled state tells whether the input is accepted.
        return d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    @Test
    public void enteringAPinReturnsARemoteServer() {
        VegaServerCreateActivity create = open();
        assertEquals("Enter server PIN | Connect by the server PIN", row(list(create, R.id.frag_action_list), 0));
        AlertDialog d = action(create, 0, "add-remote-server");
        EditText pin = (EditText) d.findViewById(R.id.edit_pin);
        // An empty PIN and a 5-digit PIN both leave Save off; the 12-digit PIN turns it on.
        assertFalse(saveEnabled(d));
        pin.setText("12345");
        assertFalse(saveEnabled(d));
        pin.setText("123456789012");
        assertTrue(saveEnabled(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        // A PIN result has no name or local address, type "remote" and the PIN as its uri.
        assertEquals("null remote 123456789012 null 0", result(create));
    }

    @Test
    public void enteringHostAndPortReturnsAStaticServer() {
        VegaServerCreateActivity create = open();
        AlertDialog d = action(create, 1, "add-static-server");
        EditText host = (EditText) d.findViewById(R.id.edit_host);
        host.setText("mediabox.home.lan");
        // A host alone is not enough: Save waits for the port too, and clearing the host turns it
        // off again.
        assertFalse(saveEnabled(d));
        ((EditText) d.findViewById(R.id.edit_port)).setText("8080");
        assertTrue(saveEnabled(d));
        host.setText("");
        assertFalse(saveEnabled(d));
        host.setText("nas.lan");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // The host typed last and the port are joined as "host:port" in the uri, with type
        // "static".
        assertEquals("null static nas.lan:8080 null 0", result(create));
    }

    @Test
    public void pickingADiscoveredServerReturnsItWithItsLocalAddress() throws Exception {
        // Named "Den" with PIN "123456789012"; user "-" makes it public, as in the server helper
        // of the screens test.
        server = new StubMediaServer(StubFolder.create(), 0, "Den", "123456789012", "-", "-", 14).withDiscovery(8342);
        server.start();
        VegaServerCreateActivity create = open();
        AbsListView found = list(create, R.id.frag_local_list);
        // Discovery replies arrive off the main thread, so the test waits for the row rather than
        // reading the list at once.
        Idle.until(() -> found.getCount() == 1);
        assertEquals("Den | Server found on the local network (127.0.0.1)", row(found, 0));
        found.performItemClick(null, 0, 0);
        // The uri is matched loosely, but the local address and port must be the server's own,
        // read back with getPort().
        assertTrue(result(create).matches("Den local \\S+ 127\\.0\\.0\\.1 " + server.getPort()));
    }

    @Test
    public void aServerThatStopsAnsweringLeavesTheListAndCancelIsNoServer() throws Exception {
        server = new StubMediaServer(StubFolder.create(), 0, "Den", "123456789012", "-", "-", 14).withDiscovery(8342);
        server.start();
        VegaServerCreateActivity create = open();
        AbsListView found = list(create, R.id.frag_local_list);
        Idle.until(() -> found.getCount() == 1);
        // Once the server stops answering, its row is expected to drop out of the list by itself.
        server.stop();
        Idle.until(() -> found.getCount() == 0);
        // Losing the found server must not end the screen.
        assertFalse(create.isFinishing());
        AlertDialog d = action(create, 0, "add-remote-server");
        // Cancelling the PIN dialog only closes it; the screen stays open with no result set.
        press(d, DialogInterface.BUTTON_NEGATIVE);
        create.onBackPressed();
        assertTrue(create.isFinishing());
        // Backing out after that reports RESULT_CANCELED, which the caller treats as no server
        // added.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(create).getResultCode());
    }
}
