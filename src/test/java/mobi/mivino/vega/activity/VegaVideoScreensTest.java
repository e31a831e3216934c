/*
 * Covers the server, recent, video list and video information screens, all opened as the app's own
 * intents would open them. server() restarts a StubMediaServer in a fresh folder with a given
 * user, protocol version and version name, then opens VegaServerActivity pointing at it. Signing
 * in and listing there sets up the VegaSession connection that the other screens read; without it
 * those screens finish at once. The helpers wait with Idle.until for asynchronous lists and
 * dialogs and flatten row texts into strings, so each check is a single string comparison.
 * rebuilt() restores a screen from a saved-state Bundle to check that fragments are not added
 * twice.
 */
package mobi.mivino.vega.activity;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.mivino.vega.Idle;
import mobi.mivino.vega.OptionsMenu;
import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.server.StubFolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import vegastub.StubMediaServer;

/** The server, recent, video list and video information screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VegaVideoScreensTest {
    /**
     * Saved preferences and history live in this application's context, which VegaSession reads
     * and writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubMediaServer server;
    /**
     * Kept so a test can delete a file under the served folder and check that a refresh sees it.
     */
    private File root;

    @After
    public void stop() {
        StubFolder.stop(server);
    }

    /** Starts the stand-in (user "-": public) and opens its server screen as the main screen does. */
    private ActivityController<VegaServerActivity> server(String user, int version, String name) throws Exception {
        // Stops any previous server first, so one test can call server() several times with
        // different settings.
        stop();
        root = StubFolder.create();
        // The password is always "secret", the one login() types in the passing case.
        server = new StubMediaServer(root, 0, "Den", "123456789012", user, "secret", version).withVersionName(name);
        server.start();
        return Robolectric.buildActivity(VegaServerActivity.class, new Intent("mobi.mivino.vega.action.VIEW_SERVER")
                .putExtra("name", "Den").putExtra("type", "static").putExtra("uri", "127.0.0.1:" + server.getPort())).setup();
    }

    /** A public server screen, logged in and listed: the session the other screens use. */
    private void connected() throws Exception {
        // Three rows, Movies, Music and Pictures, mean the login and the listing both finished.
        rows(server("-", 14, "3.5").get(), 3);
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> c, String action, String path, String... list) {
        // action is the short name after the app's action prefix; list is the set of paths the
        // screen may move through.
        return Robolectric.buildActivity(c, new Intent("mobi.mivino.vega.action." + action).putExtra("path", path).putExtra("list", list)).setup();
    }

    /** The screen built again from what it saved, as after the process was killed. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T rebuilt(ActivityController<T> c) {
        Bundle saved = new Bundle();
        // The state is captured during stop, as the platform does before a process is killed, and
        // the old instance is then destroyed.
        c.pause().stop().saveInstanceState(saved).destroy();
        // Same class and intent with setup(saved), so fragments come back from the Bundle; adding
        // them again would double them.
        return Robolectric.buildActivity((Class<T>) c.get().getClass(), c.getIntent()).setup(saved).get();
    }

    private static int shown(Activity a, int container) {
        // Each fragment container should hold one child; two would mean a fragment was added again
        // after the restore.
        return ((ViewGroup) a.findViewById(container)).getChildCount();
    }

    private static ListView rows(Activity a, int n) throws Exception {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // Lists load off the main thread, so this waits for the expected count instead of reading
        // it at once.
        Idle.until(() -> list.getCount() == n);
        return list;
    }

    /** The views' texts ("-" for a view the row has not), split by " ". */
    private static String text(View v, int... ids) {
        String s = "";
        for (int id : ids)
            s += (id == ids[0] ? "" : " ") + (v.findViewById(id) == null ? "-" : ((TextView) v.findViewById(id)).getText());
        return s;
    }

    /** Each row's texts, rows split by "|". */
    private static String texts(ListView list, int... ids) {
        String s = "";
        for (int i = 0; i < list.getCount(); i++)
            s += (i > 0 ? "|" : "") + text(list.getAdapter().getView(i, null, list), ids);
        return s;
    }

    private static AlertDialog dialog(FragmentActivity a, String tag) throws Exception {
        Idle.until(() -> {
            DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
            // A fragment alone is not enough: its dialog must exist and be showing before buttons
            // can be pressed.
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // The click posts follow-up work, which runs here before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    private static void login(FragmentActivity a, String pass) throws Exception {
        AlertDialog d = dialog(a, "login");
        ((TextView) d.findViewById(R.id.edit_user)).setText("ann");
        ((TextView) d.findViewById(R.id.edit_pass)).setText(pass);
        // The user is always "ann"; only the password varies.
        click(d, BUTTON_POSITIVE);
    }

    private static String sent(Intent it) {
        // Gives action, path and list as one line; a missing list prints "null", as
        // Arrays.toString does for null.
        return it.getAction().replace("mobi.mivino.vega.action.", "") + " " + it.getStringExtra("path") + " " + Arrays.toString(it.getStringArrayExtra("list"));
    }

    @Test
    public void serverAsksTheLoginListsOpensByTypeAndKeepsRecentVideos() throws Exception {
        ActivityController<VegaServerActivity> c = server("ann", 14, "3.5");
        VegaServerActivity a = c.get();
        login(a, "wrong");
        // The positive button on a failed login brings the login dialog back for another try.
        click(dialog(a, "login-fail"), BUTTON_POSITIVE);
        login(a, "secret");
        ListView list = rows(a, 3);
        assertEquals("Movies 3 items|Music 2 items|Pictures 2 items", texts(list, R.id.text_title, R.id.text_description));
        String[] opened = { "LIST_VIDEO /Movies", "LIST_MUSIC /Music", "LIST_IMAGE /Pictures" };
        for (int i = 0; i < 3; i++) {
            // Each top folder opens the list screen for its media type.
            list.performItemClick(null, i, i);
            Intent it = shadowOf(a).getNextStartedActivity();
            assertEquals("mobi.mivino.vega.action." + opened[i], it.getAction() + " " + it.getStringExtra("path"));
        }

        ActivityController<VegaVideoInfoActivity> info = open(VegaVideoInfoActivity.class, "VIEW_INFO", "/Movies/film.mp4");
        // Opening a video's information records it in the recent history; the test waits until its
        // two rows have loaded.
        Idle.until(() -> ((ListView) info.get().findViewById(R.id.list)).getCount() == 2);
        info.pause().stop();
        // Coming back to the server screen reloads the recent list from the saved history.
        c.pause().stop().restart().start().resume();
        ListView recent = (ListView) a.findViewById(R.id.frag_recent_list).findViewById(android.R.id.list);
        assertEquals("film /Movies/", texts(recent, R.id.text_title, R.id.text_description));
        recent.performItemClick(null, 0, 0);
        // A recent entry opens information with only itself as the list.
        assertEquals("VIEW_INFO /Movies/film.mp4 [/Movies/film.mp4]", sent(shadowOf(a).getNextStartedActivity()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_clear_recent).getVisibility());
        a.findViewById(R.id.btn_clear_recent).performClick();
        click(dialog(a, "clear-recent"), BUTTON_POSITIVE);
        // Confirming the clear empties the recent list at once.
        assertEquals(0, recent.getCount());
    }

    @Test
    public void serverRefusalsAndVersionsGiveTheirDialogs() throws Exception {
        VegaServerActivity a = server("ann", 14, "2.0").get();
        login(a, "wrong");
        // The negative button after a refused login finishes the server screen.
        click(dialog(a, "login-fail"), BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());

        a = server("-", 13, "2.0").get();
        // Protocol 13 is too old; the message carries the download address formatted into the
        // string resource.
        AlertDialog old = dialog(a, "server-too-old");
        assertEquals(app.getString(R.string.msg_server_too_old_download, "http://127.0.0.1/vega-server"), message(old));
        click(old, BUTTON_POSITIVE);
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
        // Confirming that dialog is followed by a separate unreachable message.
        assertEquals(app.getString(R.string.msg_server_unreachable), message(ShadowAlertDialog.getLatestAlertDialog()));

        // Protocol 15 is too new.
        assertEquals(app.getString(R.string.msg_server_too_new), message(dialog(server("-", 15, "2.0").get(), "server-too-new")));
        a = server("-", 14, "1.9").get();
        // Protocol 14 with version name "1.9" only warns as deprecated and still lists the
        // folders.
        assertEquals(app.getString(R.string.msg_server_deprecated, "http://127.0.0.1/vega-server"), message(dialog(a, "server-deprecated")));
        rows(a, 3);
        // Nothing has been viewed on this fresh server, so the clear-recent button stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btn_clear_recent).getVisibility());
    }

    @Test
    public void aLoadCutShortByLeavingRunsAgainOnReturn() throws Exception {
        // the server's load is held, and so still running, when the screen is left
        List<Runnable> held = new ArrayList<Runnable>();
        // Every background task is kept in held and never run, so the first load is still pending
        // when the screen stops.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<VegaServerActivity> c = server("ann", 14, "3.5");
        c.pause().stop();
        // Restores the normal executor so the reload on return can run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        c.restart().start().resume();
        // Only the login and listing after the return prove the interrupted load was started
        // again.
        login(c.get(), "secret");
        rows(c.get(), 3);
    }

    @Test
    public void screensRebuiltAfterTheProcessWasKilledShowEachListOnce() throws Exception {
        ActivityController<VegaServerActivity> c = server("-", 14, "3.5");
        rows(c.get(), 3);
        VegaServerActivity a = rebuilt(c);
        // The summary and recent containers hold one fragment each after the rebuild, two in all.
        assertEquals(2, shown(a, R.id.frag_summary_list) + shown(a, R.id.frag_recent_list));
        rows(a, 3);
        // The video list, information and recent screens each rebuild with a single fragment.
        assertEquals(1, shown(rebuilt(open(VegaVideoListActivity.class, "LIST_VIDEO", "/Movies")), R.id.frag_video_list));
        assertEquals(1, shown(rebuilt(open(VegaVideoInfoActivity.class, "VIEW_INFO", "/Movies/film.mp4")), R.id.frag_video_info));
        assertEquals(1, shown(rebuilt(Robolectric.buildActivity(VegaRecentListActivity.class).setup()), R.id.frag_video_list));
    }

    @Test
    public void recentListShowsTheServersRecentVideosClearsAndOpensTheirInformation() throws Exception {
        connected();
        VegaSession s = VegaSession.getInstance();
        // Saving prefs for a path adds it to the history; the later save comes first in the list.
        s.saveMediaPrefs(app, s.loadMediaPrefs(app, "/Movies/film.mp4"));
        s.saveMediaPrefs(app, s.loadMediaPrefs(app, "/Movies/sound.wav"));
        VegaRecentListActivity a = Robolectric.buildActivity(VegaRecentListActivity.class).setup().get();
        ListView list = rows(a, 2);
        assertEquals("sound|film", texts(list, R.id.text_title));
        list.performItemClick(null, 0, 0);
        // The information screen gets every recent path in list order, so it can move between
        // them.
        assertEquals("VIEW_INFO /Movies/sound.wav [/Movies/sound.wav, /Movies/film.mp4]", sent(shadowOf(a).getNextStartedActivity()));
        OptionsMenu.item(OptionsMenu.of(a), "Clear recent").click();
        click(dialog(a, "clear-recent"), BUTTON_POSITIVE);
        assertEquals(0, list.getCount());
        // Clearing leaves the history preference as an empty string, not removed.
        assertEquals("", s.getConnectionPrefs(app).getString("history", null));
    }

    @Test
    public void videoListBrowsesSortsRefreshesSearchesAndOpens() throws Exception {
        connected();
        VegaVideoListActivity a = open(VegaVideoListActivity.class, "LIST_VIDEO", "/Movies").get();
        ListView list = rows(a, 3);
        // Durations arrive after the names; a folder row has no duration view, hence the leading
        // "-".
        Idle.until(() -> texts(list, R.id.text_duration).equals("-|00:00|00:02"));
        assertEquals("Series 0 items - - -|film - 00:00 0x0 5KB|sound - 00:02  16KB",
                texts(list, R.id.text_title, R.id.text_description, R.id.text_duration, R.id.text_dims, R.id.text_size));
        // Opening the folder shows its empty contents and its path as the title; Back returns to
        // /Movies.
        list.performItemClick(null, 0, 0);
        rows(a, 0);
        assertEquals("/Movies/Series", a.getTitle().toString());
        a.onBackPressed();
        rows(a, 3);

        RoboMenu menu = OptionsMenu.of(a);
        a.onOptionsItemSelected(OptionsMenu.item(menu, "Sort by"));
        // The third sort choice orders the list as Series, sound, film.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        Idle.until(() -> texts(list, R.id.text_title).equals("Series|sound|film"));
        // The file is removed on disk, and Refresh must ask the server again and drop it.
        new File(root, "Movies/film.mp4").delete();
        a.onOptionsItemSelected(OptionsMenu.item(menu, "Refresh"));
        rows(a, 2);

        a.onOptionsItemSelected(OptionsMenu.item(menu, "Search"));
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(search).getView()).setText("SOU");
        click(search, BUTTON_POSITIVE);
        assertEquals("sound", texts(list, R.id.text_title));
        a.onBackPressed();
        assertEquals("Series|sound", texts(list, R.id.text_title));

        list.performItemClick(null, 1, 1);
        // With film deleted, the list sent to the information screen holds only sound.
        assertEquals("VIEW_INFO /Movies/sound.wav [/Movies/sound.wav]", sent(shadowOf(a).getNextStartedActivity()));
        OptionsMenu.item(menu, "Recent").click();
        assertEquals(VegaRecentListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videoInformationKeepsChoicesPerFileSwipesAndPlays() throws Exception {
        connected();
        VegaSession s = VegaSession.getInstance();
        VegaSession.MediaPrefs p = s.loadMediaPrefs(app, "/Movies/film.mp4");
        // Saved before the screen opens, so its rows and play intent must reflect these choices.
        p.seek = 30;
        p.audioLanguage = "fr";
        p.subtitleLanguage = "!";
        s.saveMediaPrefs(app, p);
        ActivityController<VegaVideoInfoActivity> c = open(VegaVideoInfoActivity.class, "VIEW_INFO", "/Movies/film.mp4", "/Movies/film.mp4", "/Movies/sound.wav");
        VegaVideoInfoActivity a = c.get();
        ListView list = (ListView) a.findViewById(R.id.list);
        Idle.until(() -> list.getCount() == 3);
        View top = a.getWindow().getDecorView();
        assertEquals("film 00:00 0x0 5KB MP4", a.getTitle() + " " + text(top, R.id.text_duration, R.id.text_dims, R.id.text_size, R.id.text_ext));
        // A saved seek of 30 s adds a Resume row above plain Play.
        assertEquals("Resume Play from 00:30|Play Play from the beginning|Bandwidth 256 kbit/s", texts(list, R.id.text_title, R.id.text_description));
        list.performItemClick(null, 2, 2);
        // Picking the sixth bandwidth choice gives 1024000 in the play intent.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 5, 5);
        list.performItemClick(null, 0, 0);
        Intent it = shadowOf(a).getNextStartedActivity();
        // Resume passes the saved seek 30.0, the saved languages, and duration 0.0 because the
        // file reports 00:00.
        assertEquals("mobi.mivino.vega.action.VIEW_VIDEO /Movies/film.mp4 30.0 0.0 fr ! 1024000 android http landscape false false",
                it.getAction() + " " + it.getStringExtra("path") + " " + it.getDoubleExtra("seek", -1) + " " + it.getDoubleExtra("duration", -1)
                + " " + it.getStringExtra("audio") + " " + it.getStringExtra("subtitle") + " " + it.getIntExtra("bandwidth", 0) + " "
                + it.getStringExtra("codec") + " " + it.getStringExtra("protocol") + " " + it.getStringExtra("orientation") + " "
                + it.getBooleanExtra("fast_play", true) + " " + it.getBooleanExtra("boost_ac3", true));
        assertEquals("[/Movies/film.mp4, /Movies/sound.wav]", java.util.Arrays.toString(it.getStringArrayExtra("list")));
        // The intent must resolve to the player activity through the manifest.
        assertEquals(VegaVideoPlayActivity.class.getName(), app.getPackageManager().resolveActivity(it, 0).activityInfo.name);

        // A leftward swipe from x 400 to x 50 moves to the next path in the list, sound.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, 110, 0));
        Idle.until(() -> list.getCount() == 1 && a.getTitle().toString().equals("sound"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.icon_audio).getVisibility());
        c.pause();
        // Changing bandwidth leaves film's saved seek and languages as they were; both paths are
        // now in the history, film first.
        p = s.loadMediaPrefs(app, "/Movies/film.mp4");
        assertEquals("30.0 fr ! /Movies/film.mp4|/Movies/sound.wav", p.seek + " " + p.audioLanguage + " " + p.subtitleLanguage + " "
                + s.getConnectionPrefs(app).getString("history", null));
    }

    @Test
    public void theLastVideoAndFolderReopenAndPrivacyLeavesRecentToTheMenu() throws Exception {
        ActivityController<VegaServerActivity> c = server("-", 14, "3.5");
        rows(c.get(), 3);
        ActivityController<VegaVideoInfoActivity> info = open(VegaVideoInfoActivity.class, "VIEW_INFO", "/Movies/film.mp4");
        ActivityController<VegaVideoListActivity> lc = open(VegaVideoListActivity.class, "LIST_VIDEO", "/Movies");
        VegaVideoListActivity list = lc.get();
        // Opening /Movies with a last-viewed video reopens its information screen by itself.
        Idle.until(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals("/Movies/film.mp4", shadowOf(list).getNextStartedActivity().getStringExtra("path"));
        rows(list, 3).performItemClick(null, 0, 0);
        // Opening Series makes it the last folder before leaving the list.
        rows(list, 0);
        lc.pause();
        info.get().onBackPressed();
        ActivityController<VegaVideoListActivity> again = open(VegaVideoListActivity.class, "LIST_VIDEO", "/Movies");
        rows(again.get(), 3);
        // Backing out of information stops the automatic reopen, so a new /Movies list starts
        // nothing.
        assertEquals(null, shadowOf(again.get()).getNextStartedActivity());

        // With enhance_privacy on, the server screen hides its recent panel and jumps straight to
        // the last folder.
        VegaSession.getPrefs(app).edit().putBoolean("enhance_privacy", true).commit();
        VegaServerActivity a = Robolectric.buildActivity(VegaServerActivity.class, c.getIntent()).setup().get();
        Idle.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        // That jump carries no list extra, which prints as "null".
        assertEquals("LIST_VIDEO /Movies/Series null", sent(shadowOf(a).getNextStartedActivity()));
        assertEquals(View.GONE, a.findViewById(R.id.panel).getVisibility());
        // The recent list is still reachable from the menu.
        OptionsMenu.item(OptionsMenu.of(a), "Recent").click();
        assertEquals(VegaRecentListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAConnectionTheListsCloseAndAMissingVideoEndsItsInformation() throws Exception {
        // With no connection yet, both list screens finish during create.
        assertTrue(Robolectric.buildActivity(VegaVideoListActivity.class, new Intent().putExtra("path", "/Movies")).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(VegaRecentListActivity.class).create().get().isFinishing());
        connected();
        VegaVideoInfoActivity a = open(VegaVideoInfoActivity.class, "VIEW_INFO", "/Movies/gone.mp4").get();
        // The missing file yields an information-failure dialog, found as the latest alert rather
        // than by tag.
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_info_fail), message(d));
        click(d, BUTTON_POSITIVE);
        // Confirming it ends the information screen.
        assertTrue(a.isFinishing());
    }
}
