/*
 * Drives the start screen, VegaMainActivity, under Robolectric. With nothing saved it checks the
 * welcome panel and the action grid. Otherwise it seeds the saved-server list, either through
 * saveServers or through a result from the create screen, and reads the rows back through the list
 * adapter. Helpers open activities, find lists inside fragments, render rows as "title |
 * description", and press dialog buttons or popup items, idling the main looper after each so that
 * posted work finishes before any assertion. Tests that need a reachable server start a
 * StubMediaServer in serve(), and stop() hands whatever server is held to StubFolder.stop after
 * every test.
 */
package mobi.mivino.vega.activity;

import static mobi.mivino.vega.VegaMainActivityTest.saveServers;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import mobi.mivino.vega.Idle;
import mobi.mivino.vega.OptionsMenu;
import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.server.StubFolder;
import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import vegastub.StubMediaServer;

/** The start screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VegaMainActivityTest {
    /**
     * The application context seeds and reads SharedPreferences and resolves started intents to
     * activity classes.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Only serve() sets this, so it stays null in tests that never call it.
     */
    private StubMediaServer server;

    @After
    public void stop() {
        StubFolder.stop(server);
    }

    /**
     * Starts a StubMediaServer over a new StubFolder and returns the port it reports once started.
     * "Den" is the name the tests later expect to be saved after a connection to this server
     * succeeds.
     */
    private int serve() throws Exception {
        server = new StubMediaServer(StubFolder.create(), 0, "Den", "123456789012", "-", "-", 14);
        server.start();
        return server.getPort();
    }

    /**
     * Loads the stored list afresh on each call, so it reflects saves made after the activity
     * opened. Index i matches the order in which the rows are shown.
     */
    private ServerInfo saved(int i) {
        return VegaSession.getInstance().loadServerListPref(ctx).get(i);
    }

    /**
     * setup() runs the activity through create, start and resume, and the idle that follows lets
     * posted work finish before any view is inspected.
     */
    private static VegaMainActivity open() {
        VegaMainActivity main = Robolectric.buildActivity(VegaMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * The fragment id picks the fragment, and each such fragment keeps its list under R.id.list.
     * The same helper reaches the action grid and the server list here, and the action grid of the
     * create screen.
     */
    private static AbsListView list(FragmentActivity a, int fragment) {
        return (AbsListView) a.getSupportFragmentManager().findFragmentById(fragment).getView().findViewById(R.id.list);
    }

    private static ListView servers(FragmentActivity a) {
        return (ListView) list(a, R.id.frag_server_list);
    }

    static String row(AbsListView list, int pos) {
        View v = list.getAdapter().getView(pos, null, list);
        return ((TextView) v.findViewById(R.id.text_title)).getText() + " | " + ((TextView) v.findViewById(R.id.text_description)).getText();
    }

    /**
     * Idling first commits a just-shown DialogFragment so that its tag can be found. The cast
     * expects the fragment's dialog to be an AlertDialog.
     */
    static AlertDialog dialog(FragmentActivity a, String tag) {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * The idle after the click lets the button's effects happen before the next check: dismissal,
     * saves and any new dialog.
     */
    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens a row's menu by its arrow; gives the popup's items. */
    private static LinearLayout menu(ListView list, int row) {
        // getChildAt needs the row to be a laid-out child, unlike row(), which builds views
        // straight from the adapter.
        list.getChildAt(row).findViewById(R.id.area_more).performClick();
        // Takes the latest popup window recorded by the application shadow. Its content is cast to
        // a LinearLayout whose children are the item TextViews.
        return (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Every title gets a leading bar, so two items read "|Forget login|Remove", with no bar at the
     * end.
     */
    private static String titles(LinearLayout menu) {
        String s = "";
        for (int i = 0; i < menu.getChildCount(); i++)
            s += "|" + ((TextView) menu.getChildAt(i)).getText();
        return s;
    }

    /**
     * Clicks the popup item at that index, then idles so the chosen action and any dialog it opens
     * take effect.
     */
    private static void pick(LinearLayout menu, int item) {
        menu.getChildAt(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** What the create screen returns for a host and port, entered there. */
    private static Intent created(Intent request, String host, String port) {
        // Wraps the request in a new Intent, so the create screen gets its own copy while the
        // original is kept for receiveResult on the main screen.
        ActivityController<VegaServerCreateActivity> screen = Robolectric.buildActivity(VegaServerCreateActivity.class, new Intent(request)).setup();
        VegaServerCreateActivity create = screen.get();
        // Position 1 of the create screen's grid opens the dialog tagged "add-static-server",
        // which asks for a host and a port.
        list(create, R.id.frag_action_list).performItemClick(null, 1, 1);
        AlertDialog d = dialog(create, "add-static-server");
        ((EditText) d.findViewById(R.id.edit_host)).setText(host);
        ((EditText) d.findViewById(R.id.edit_port)).setText(port);
        press(d, DialogInterface.BUTTON_POSITIVE);
        screen.pause().stop().destroy(); // closes its discovery
        // The result set by the save can still be read from the shadow after destroy, and the
        // caller passes it to the main screen as RESULT_OK data.
        return shadowOf(create).getResultIntent();
    }

    @Test
    public void withNoServerTheWelcomeShowsNameAndVersionAndTheActionBarHides() {
        // With no saved server, the welcome panel is visible, the action bar is hidden and the
        // options menu is empty.
        VegaMainActivity main = open();
        assertEquals(View.VISIBLE, main.findViewById(R.id.welcome).getVisibility());
        assertEquals("Vega Free", ((TextView) main.findViewById(R.id.about_name)).getText().toString());
        assertEquals("1.0", ((TextView) main.findViewById(R.id.about_verison)).getText().toString());
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals(0, OptionsMenu.of(main).size());
    }

    @Test
    public void actionGridOpensNewServerHelpAboutAndSettings() {
        VegaMainActivity main = open();
        AbsListView grid = list(main, R.id.frag_action_list);
        assertEquals("New server | Find or enter a media server", row(grid, 0));
        // Index 1 of getCompoundDrawables is the top drawable, so the fourth tile must show an
        // icon above its title.
        assertNotNull(((TextView) grid.getAdapter().getView(3, null, grid).findViewById(R.id.text_title)).getCompoundDrawables()[1]);
        String[] sent = new String[4];
        // Each of the four tiles, in order, must start an activity bound to this package.
        // Resolving the intent gives the class it reaches.
        for (int i = 0; i < 4; i++) {
            grid.performItemClick(null, i, i);
            Intent it = shadowOf(main).getNextStartedActivity();
            assertEquals(ctx.getPackageName(), it.getPackage());
            sent[i] = ctx.getPackageManager().resolveActivity(it, 0).activityInfo.name;
        }
        assertArrayEquals(new String[] { VegaServerCreateActivity.class.getName(), VegaHelpActivity.class.getName(),
                VegaAboutActivity.class.getName(), VegaPrefsActivity.class.getName() }, sent);
    }

    @Test
    public void savedServersAreListedWithResetEditAndRemove() throws Exception {
        int port = serve();
        // The arguments come in (type, uri, name) triples, seeding a local server "Attic" and a
        // static server "Box", in that order.
        saveServers("local", "uuid-a", "Attic", "static", "127.0.0.1:" + port, "Box");
        // Login data sits in a preference file named "vega." + type + "." + uri. Filling it gives
        // "Forget login" something to clear.
        SharedPreferences account = ctx.getSharedPreferences("vega.static.127.0.0.1:" + port, 0);
        account.edit().putString("username", "ann").putString("password", "pw").putBoolean("remember", true).putString("last_dir", "/M").commit();
        VegaMainActivity main = open();
        ListView list = servers(main);
        assertEquals(View.GONE, main.findViewById(R.id.panel).getVisibility());
        assertTrue(main.getSupportActionBar().isShowing());
        assertEquals("Attic | Local network", row(list, 0));
        assertEquals("Box | 127.0.0.1, port " + port, row(list, 1));
        // The local server's menu has no Edit item; only the static server offers it.
        assertEquals("|Forget login|Remove", titles(menu(list, 0)));
        assertEquals("|Forget login|Edit|Remove", titles(menu(list, 1)));

        // "Forget login" clears username, password and remember but leaves last_dir in place.
        pick(menu(list, 1), 0);
        assertEquals("[last_dir]", account.getAll().keySet().toString());

        // Edit opens a dialog filled with the saved host and port. After saving, the stored name
        // becomes "Den", the name the running server reports, replacing "Box".
        pick(menu(list, 1), 1);
        AlertDialog d = dialog(main, "edit-static-server");
        assertEquals("127.0.0.1 " + port, ((EditText) d.findViewById(R.id.edit_host)).getText() + " " + ((EditText) d.findViewById(R.id.edit_port)).getText());
        assertTrue(VegaServerCreateActivityTest.saveEnabled(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        // The new name is not stored at once, so the test waits on the stored name before checking
        // the row.
        Idle.until(() -> "Den".equals(saved(1).name));
        assertEquals("Den | 127.0.0.1, port " + port, row(list, 1));

        // Removing row 0 leaves only the static server, which moves to index 0.
        pick(menu(list, 0), 1);
        assertEquals(1, list.getCount());
        assertEquals("static", saved(0).type);
    }

    @Test
    public void tapSendsViewServerAndTheListReloadsOnReturn() {
        // A remote server's uri is its PIN, and the row shows it in groups of four, as "PIN 1234
        // 5678 9012".
        saveServers("remote", "123456789012", "Den");
        VegaMainActivity main = open();
        servers(main).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        Intent it = sent.intent;
        // Opening a server sends VIEW_SERVER for this package with name, type and uri extras and
        // request code 2.
        assertEquals("mobi.mivino.vega.action.VIEW_SERVER mobi.mivino.vega Den remote 123456789012 2", it.getAction() + " " + it.getPackage() + " "
                + it.getStringExtra("name") + " " + it.getStringExtra("type") + " " + it.getStringExtra("uri") + " " + sent.requestCode);
        // The stored name changes before the screen returns, so the new row text proves that even
        // a RESULT_CANCELED return reloads the list from preferences.
        saveServers("remote", "123456789012", "Attic");
        shadowOf(main).receiveResult(it, Activity.RESULT_CANCELED, null);
        assertEquals("Attic | PIN 1234 5678 9012", row(servers(main), 0));
    }

    @Test
    public void newServerIsTestedThenSavedUnderItsOwnName() throws Exception {
        int port = serve();
        VegaMainActivity main = open();
        // Tile 0 starts the create screen for a result, and created() builds that result by
        // driving the real create screen.
        list(main, R.id.frag_action_list).performItemClick(null, 0, 0);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, created(request, "127.0.0.1", "" + port));
        // The server is tested before it is saved, so the row appears only later. It carries the
        // name the server reports, not anything entered on the create screen.
        Idle.until(() -> servers(main).getCount() == 1);
        assertEquals("Den | 127.0.0.1, port " + port, row(servers(main), 0));
        assertEquals("Den", saved(0).name);
        assertEquals(View.GONE, main.findViewById(R.id.panel).getVisibility());
        assertTrue(main.getSupportActionBar().isShowing());
        // Once a server exists, "New server" moves to the options menu and sends CREATE_SERVER.
        OptionsMenu.item(OptionsMenu.of(main), "New server").click();
        assertEquals("mobi.mivino.vega.action.CREATE_SERVER", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void failedTestOffersToSaveUntestedAndCancelSavesNothing() throws Exception {
        int port;
        // Binding to a free loopback port and closing the socket at once leaves a port where
        // nothing listens, so the connection test must fail.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        VegaMainActivity main = open();
        Intent result = new Intent().putExtra("type", "static").putExtra("uri", "127.0.0.1:" + port);
        // The negative button goes first and must save nothing; the positive button then saves the
        // untested server, which leaves exactly one row.
        for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
            list(main, R.id.frag_action_list).performItemClick(null, 0, 0);
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
            Idle.until(() -> main.getSupportFragmentManager().findFragmentByTag("invalid-server") != null);
            AlertDialog d = dialog(main, "invalid-server");
            assertEquals("The server did not answer. Save it anyway?", shadowOf(d).getMessage().toString());
            press(d, button);
            // The test waits for the dialog to go, so that the next round's tag lookup cannot find
            // the old one.
            Idle.until(() -> main.getSupportFragmentManager().findFragmentByTag("invalid-server") == null);
        }
        assertEquals(1, servers(main).getCount());
        // The result had no name and the server never answered, so the saved name falls back to
        // "Server".
        assertEquals("Server | 127.0.0.1, port " + port, row(servers(main), 0));
        assertEquals("Server", saved(0).name);
    }

    @Test
    public void aNamedServerIsSavedUntestedAndAnEqualOneReplacesIt() {
        saveServers("static", "127.0.0.1:1", "Box");
        VegaMainActivity main = open();
        // Both results share type local and uri uuid-a, so "Loft" replaces "Attic" instead of
        // adding a row. A result that carries a name is saved without a test, so no invalid-server
        // dialog appears.
        for (String name : new String[] { "Attic", "Loft" }) {
            OptionsMenu.item(OptionsMenu.of(main), "New server").click();
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("name", name).putExtra("type", "local").putExtra("uri", "uuid-a").putExtra("local-port", 9000));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, servers(main).getCount());
        assertEquals("Loft | Local network", row(servers(main), 1));
        // The "local-port" extra is stored as local_port.
        assertEquals(9000, saved(1).local_port);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("invalid-server"));
    }
}
