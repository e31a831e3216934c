/*
 * Tests the about screen, opened through its intent action: its name and version header, its row
 * titles and the intents its rows start. tap clicks a row by title and returns whatever activity
 * that started, and target resolves an intent through the package's manifest to the activity class
 * name. One test starts a stub server on port 8341 for the demo row, and stop runs after every
 * test.
 */
package mobi.mivino.vega.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import mobi.mivino.vega.R;
import mobi.mivino.vega.fragment.FeedbackDialog;
import mobi.mivino.vega.server.StubFolder;
import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.server.VegaServerRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import vegastub.StubMediaServer;

/** The about screen, opened by the action the other screens send. */
@RunWith(RobolectricTestRunner.class)
public class VegaAboutActivityTest {
    /**
     * Assigned only by the demo test; null in the others.
     */
    private StubMediaServer server;

    @After
    public void stop() {
        StubFolder.stop(server);
    }

    private static VegaAboutActivity open() {
        return Robolectric.buildActivity(VegaAboutActivity.class, new Intent("mobi.mivino.vega.action.VIEW_ABOUT")).setup().get();
    }

    /** Taps the row with this title; gives the screen started by it, if any. */
    static Intent tap(VegaAboutActivity a, String title) {
        // The row index is looked up in the screen's own titles list, so a missing title gives -1.
        ListView list = (ListView) a.findViewById(R.id.list);
        int row = a.titles.indexOf(title);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The looper is idled before reading the started activity, so work posted by the click is
        // done; the result is null when the row starts nothing.
        ShadowLooper.idleMainLooper();
        return shadowOf(a).getNextStartedActivity();
    }

    /** The screen the package's manifest gives an intent. */
    static String target(Intent intent) {
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void showsNameVersionAndRowsWhoseHelpAndLinksOpen() {
        VegaAboutActivity a = open();
        assertEquals("Vega Free 1.0", ((TextView) a.findViewById(R.id.about_name)).getText() + " "
                + ((TextView) a.findViewById(R.id.about_verison)).getText());
        // The translator line is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.about_translator).getVisibility());
        assertEquals(Arrays.asList("Help", "Try the demo server", "Send feedback", "Get the full version",
                "Licence of ActionBarSherlock (Apache 2.0)"), new ArrayList<Object>(a.titles));

        // The help intent is limited to the app's own package and resolves to VegaHelpActivity.
        Intent help = tap(a, "Help");
        assertEquals("mobi.mivino.vega.action.VIEW_HELP " + a.getPackageName(), help.getAction() + " " + help.getPackage());
        assertEquals(VegaHelpActivity.class.getName(), target(help));
        Intent upgrade = tap(a, "Get the full version");
        assertEquals(Intent.ACTION_VIEW + " market://details?id=mobi.mivino.vega", upgrade.getAction() + " " + upgrade.getData());
        Intent licence = tap(a, "Licence of ActionBarSherlock (Apache 2.0)");
        assertEquals(Intent.ACTION_VIEW + " https://www.apache.org/licenses/LICENSE-2.0", licence.getAction() + " " + licence.getData());
        // The other screens' about and settings actions reach these screens too.
        a.showAbout();
        assertEquals(VegaAboutActivity.class.getName(), target(shadowOf(a).getNextStartedActivity()));
        a.showSettings();
        assertEquals(VegaPrefsActivity.class.getName(), target(shadowOf(a).getNextStartedActivity()));
    }

    @Test
    public void demoServerRowOpensTheStandInServer() throws Exception {
        // A stub server named "Demo" on port 8341, the address the demo row points to.
        server = new StubMediaServer(StubFolder.create(), 8341, "Demo", "123456789012", "-", "-", 14);
        server.start();
        Intent demo = tap(open(), "Try the demo server");
        // The expected text ends in a single space before user and pass, which are joined with no
        // space between them, so the two together must be empty.
        assertEquals("mobi.mivino.vega.action.VIEW_SERVER Demo static 127.0.0.1:8341 ", demo.getAction() + " "
                + demo.getStringExtra("name") + " " + demo.getStringExtra("type") + " " + demo.getStringExtra("uri")
                + " " + demo.getStringExtra("user") + demo.getStringExtra("pass"));
        // The registry gives a connection for the intent's type and uri, and hello reaches the
        // stub, which reports the name "Demo".
        VegaServerConnection conn = VegaServerRegistry.getServer(demo.getStringExtra("type"), demo.getStringExtra("uri"));
        conn.hello();
        assertEquals("Demo", conn.getName());
    }

    @Test
    public void feedbackRowSendsTheWrittenText() {
        VegaAboutActivity a = open();
        // The feedback row starts no activity; it shows the "feedback" dialog.
        assertEquals(null, tap(a, "Send feedback"));
        FeedbackDialog f = (FeedbackDialog) a.getSupportFragmentManager().findFragmentByTag("feedback");
        AlertDialog d = (AlertDialog) f.getDialog();
        ((EditText) shadowOf(d).getView()).setText("Works well");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button sends a chooser wrapping an ACTION_SEND whose subject is the app
        // name and whose text is the typed message.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " Vega Free: Works well", chooser.getAction() + " "
                + send.getAction() + " " + send.getStringExtra(Intent.EXTRA_SUBJECT) + ": " + send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
