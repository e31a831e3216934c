/*
 * Exercises the music list and player screens under Robolectric against a StubMediaServer serving
 * a StubFolder tree whose Music folder holds an empty Live subfolder and two songs. connect()
 * gives ShadowMediaPlayer durations for both song URLs, so the platform player can play them.
 * player() builds VegaMusicPlayService once per test, routes bindService to its binder, and
 * delivers the screen's started-service intent by hand. Tests then check playback through intf and
 * wait on conditions for asynchronous loads. stop() destroys the service and stops the server.
 */
package mobi.mivino.vega.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import mobi.mivino.vega.Idle;
import mobi.mivino.vega.OptionsMenu;
import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaMusicPlayService;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import vegastub.StubMediaServer;

/** The music list and player, started by their actions, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VegaMusicActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The component under which the player service is bound; it is compared with the component of
     * the stopped-service intent.
     */
    private final ComponentName name = new ComponentName(app, VegaMusicPlayService.class);
    private StubMediaServer server;
    private File root;
    private ServiceController<VegaMusicPlayService> service;
    /**
     * Set together with service in player(). Both are dropped when a test destroys the service
     * early, so the next player() call builds a fresh one.
     */
    private VegaMusicPlayService.Interface intf;

    @Before
    public void connect() throws Exception {
        root = StubFolder.create();
        // An empty subfolder, so the list shows a folder row before the songs.
        new File(root, "Music/Live").mkdir();
        server = StubFolder.connect(root, app);
        // With this false, unbinding does not call onServiceDisconnected, so tearing down a player
        // screen does not look like a lost service.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The player must request exactly this URL for a file under Music, because the media info
        // below is keyed by it.
        String url = "http://127.0.0.1:" + server.getPort() + "/file/Music/";
        // MediaInfo takes a duration and a preparation delay, both in milliseconds: a_song lasts
        // 1000 ms and b_song 3000 ms, and both prepare with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "a_song.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "b_song.wav"), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void stop() {
        // Guarded because the service may never have been built, or may already have been
        // destroyed and cleared by the test.
        if (service != null)
            service.destroy();
        StubFolder.stop(server);
    }

    /**
     * Joins the adapter items' text with "|", for example "Live|a song|b song": underscores become
     * spaces and the extension is dropped.
     */
    private static String names(ListView rows) {
        String s = "";
        for (int i = 0; i < rows.getCount(); i++)
            s += (i > 0 ? "|" : "") + rows.getItemAtPosition(i);
        return s;
    }

    private static ListView rows(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    /**
     * Builds the list through resume with the LIST_MUSIC action and the folder path.
     */
    private ActivityController<VegaMusicListActivity> list(String path) {
        return Robolectric.buildActivity(VegaMusicListActivity.class,
                new Intent("mobi.mivino.vega.action.LIST_MUSIC").putExtra("path", path)).setup();
    }

    /** Opens the player; its startService runs the service, whose binder bindService then delivers. */
    private ActivityController<VegaMusicPlayActivity> player(Intent it) {
        // On the first call this creates the service, takes its binder and registers it, so that
        // the screen's bindService connects to this same instance.
        if (service == null) {
            service = Robolectric.buildService(VegaMusicPlayService.class).create();
            IBinder binder = service.get().onBind(null);
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            intf = ((VegaMusicPlayService.Binder) binder).asInterface();
        }
        ActivityController<VegaMusicPlayActivity> c = Robolectric.buildActivity(VegaMusicPlayActivity.class, it).setup();
        // Robolectric only records startService, so the intent the screen started is handed to the
        // service with flags 0 and start id 1.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        return c;
    }

    private static Intent view(String path) {
        // The player's action, with a file path and a name sort.
        return new Intent("mobi.mivino.vega.action.VIEW_MUSIC").putExtra("path", path).putExtra("sort", "name");
    }

    private void playing(String track) throws Exception {
        // Waits until the service reports that it is playing the given file under /Music.
        Idle.until(() -> intf.isPlaying() && intf.getPath().equals("/Music/" + track));
    }

    private static int icon(View v) {
        // The resource the background drawable was created from, used to tell the play icon from
        // the pause icon.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void listOpensGoesUpSortsRefreshesAndATapOpensTheTrack() throws Exception {
        VegaMusicListActivity a = list("/Music").get();
        ListView rows = rows(a);
        // Three rows: the Live folder and the two songs.
        Idle.until(() -> rows.getCount() == 3);
        assertEquals("Live|a song|b song", names(rows));
        // Tapping the folder row loads Live, which is empty, and the title shows the new path.
        rows.performItemClick(null, 0, 0);
        Idle.until(() -> rows.getCount() == 0);
        assertEquals("/Music/Live", a.getTitle().toString());
        // Back on a subfolder goes up to its parent instead of finishing.
        a.onBackPressed();
        Idle.until(() -> rows.getCount() == 3);
        assertEquals("/Music", a.getTitle().toString());

        RoboMenu menu = OptionsMenu.of(a);
        a.onOptionsItemSelected(OptionsMenu.item(menu, "Sort by"));
        // Sort entry 2 puts "b song" before "a song" and keeps the folder first. The player intent
        // below carries sort "size", so the choice is passed on.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        Idle.until(() -> names(rows).equals("Live|b song|a song"));
        // Deleting the file and refreshing shows that the list is read from the server again.
        new File(root, "Music/a_song.wav").delete();
        a.onOptionsItemSelected(OptionsMenu.item(menu, "Refresh"));
        Idle.until(() -> names(rows).equals("Live|b song"));

        // After the delete, position 1 is "b song"; the intent carries its full path and the
        // current sort.
        rows.performItemClick(null, 1, 1);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals("/Music/b_song.wav", it.getStringExtra("path"));
        assertEquals("size", it.getStringExtra("sort"));
        assertEquals(VegaMusicPlayActivity.class.getName(), a.getPackageManager().resolveActivity(it, 0).activityInfo.name);
        // Back at the top path finishes the screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void listFailureShowsTheConnectDialogWhichCloses() throws Exception {
        // Loading a missing folder fails, and the dialog's positive button closes the screen.
        VegaMusicListActivity a = list("/Music/Gone").get();
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void shuffleAndNowPlayingAsTheirMenusSay() throws Exception {
        ActivityController<VegaMusicListActivity> lc = list("/Music");
        VegaMusicListActivity a = lc.get();
        ListView rows = rows(a);
        Idle.until(() -> rows.getCount() == 3);
        RoboMenu menu = OptionsMenu.of(a);
        // "Now playing" stays hidden while nothing plays.
        assertFalse(OptionsMenu.item(menu, "Now playing").isVisible());
        OptionsMenu.item(menu, "Shuffle").click();
        Intent shuffle = shadowOf(a).getNextStartedActivity();
        assertEquals("/Music", shuffle.getStringExtra("path"));
        assertEquals("shuffle", shuffle.getStringExtra("sort"));
        // Pausing and stopping the list mimics the player covering it.
        lc.pause().stop();
        ActivityController<VegaMusicPlayActivity> pc = player(shuffle);
        playing("a_song.wav");
        assertTrue(intf.isShuffleMode());
        // Leaving the player while it plays does not stop the service, so no stopped-service
        // intent is recorded.
        pc.get().onBackPressed();
        pc.pause().stop().destroy();
        assertNull(shadowOf(app).getNextStoppedService());

        lc.restart().resume();
        ShadowLooper.idleMainLooper();
        // Back on the list, "Now playing" is visible because the service is still playing.
        assertTrue(OptionsMenu.item(menu, "Now playing").isVisible());
        // Entering Live first shows that, after the player returns, the list ends up on /Music
        // again.
        rows.performItemClick(null, 0, 0);
        Idle.until(() -> rows.getCount() == 0);
        OptionsMenu.item(menu, "Now playing").click();
        ShadowActivity.IntentForResult now = shadowOf(a).getNextStartedActivityForResult();
        // The "Now playing" intent has no path, so the player shows what the service is already
        // playing.
        assertNull(now.intent.getStringExtra("path"));
        lc.pause().stop();
        pc = player(now.intent);
        ShadowLooper.idleMainLooper();
        assertEquals("a_song", ((TextView) pc.get().findViewById(R.id.text_song)).getText().toString());
        pc.get().onBackPressed();
        pc.pause().stop().destroy();
        lc.restart();
        // The result is delivered between restart and resume, the order in which Android delivers
        // it.
        shadowOf(a).callOnActivityResult(now.requestCode, Activity.RESULT_CANCELED, null);
        lc.resume();
        Idle.until(() -> rows.getCount() == 3);
        assertEquals("/Music", a.getTitle().toString());
    }

    @Test
    public void listAndPlayerRebuiltAfterTheProcessWasKilledAreShownOnce() throws Exception {
        ActivityController<VegaMusicListActivity> lc = list("/Music");
        Idle.until(() -> rows(lc.get()).getCount() == 3);
        // After each rebuild the fragment container must hold one child, not a duplicate fragment.
        VegaMusicListActivity a = VegaVideoScreensTest.rebuilt(lc);
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.frag_music_list)).getChildCount());
        ActivityController<VegaMusicPlayActivity> pc = player(view("/Music/b_song.wav"));
        playing("b_song.wav");
        VegaMusicPlayActivity p = VegaVideoScreensTest.rebuilt(pc);
        assertEquals(1, ((ViewGroup) p.findViewById(R.id.frag_music_info)).getChildCount());
    }

    @Test
    public void playerPlaysTheTrackWithItsControls() throws Exception {
        VegaMusicPlayActivity p = player(view("/Music/b_song.wav")).get();
        playing("b_song.wav");
        assertEquals("b_song", ((TextView) p.findViewById(R.id.text_song)).getText().toString());
        // The 3000 ms duration shows as "00:03".
        assertEquals("00:03", ((TextView) p.findViewById(R.id.text_duration)).getText().toString());
        View play = p.findViewById(R.id.btn_play);
        // One click pauses and shows the play icon; a second click resumes and shows the pause
        // icon.
        play.performClick();
        assertFalse(intf.isPlaying());
        assertEquals(R.drawable.icon_play, icon(play));
        play.performClick();
        assertTrue(intf.isPlaying());
        assertEquals(R.drawable.icon_pause, icon(play));

        SeekBar seek = (SeekBar) p.findViewById(R.id.seek_bar);
        // Calls the seek bar listener directly, as a drag would. Progress 2 is in seconds, so the
        // service time must be 2000 ms within 100 ms.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        drag.onProgressChanged(seek, 2, true);
        drag.onStopTrackingTouch(seek);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, intf.getTime(), 100);

        // With two tracks, next from b_song reaches a_song, and previous then returns to b_song.
        p.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        p.onKeyUp(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        playing("a_song.wav");
        assertEquals("a_song", ((TextView) p.findViewById(R.id.text_song)).getText().toString());
        p.findViewById(R.id.btn_prev).performClick();
        playing("b_song.wav");
    }

    @Test
    public void playerClosesAtTheEndAndShowsTheAudioFailDialogOnAnError() throws Exception {
        ActivityController<VegaMusicPlayActivity> pc = player(view("/Music/b_song.wav"));
        playing("b_song.wav");
        // Advancing the looper by b_song's 3000 ms ends the track, and the player finishes itself.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertTrue(pc.get().isFinishing());
        pc.pause().stop().destroy();
        // Finishing at the end stops the service, unlike leaving the player in the shuffle test.
        assertEquals(name, shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        // Cleared so that the next player() call builds a new service.
        service = null;

        // With the file gone, the player shows the dialog tagged "audio-fail".
        new File(root, "Music/b_song.wav").delete();
        VegaMusicPlayActivity p = player(view("/Music/b_song.wav")).get();
        Idle.until(() -> p.getSupportFragmentManager().findFragmentByTag("audio-fail") != null);
    }
}
