/*
 * Drives the video player as the information screen launches it, against a stub server whose
 * handler logs each request into calls and each platform player into players. start() builds the
 * VIEW_VIDEO intent; playing(n) waits until the n-th player has started. run(ms) advances the
 * paused main looper so timers such as control hiding and the next-video countdown fire. The tests
 * dispatch synthetic touches and keys, then check player states, toasts, the logged requests and
 * the MediaPrefs that VegaSession saved for each path. players grows across a test, so a restart
 * or a second screen is awaited with a larger n.
 */
package mobi.mivino.vega.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mobi.mivino.vega.Idle;
import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaPlayTest;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.server.StubFolder;
import mobi.mivino.vega.util.VegaMediaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import vegastub.StubMediaServer;

/** The video player, started as the video information screen starts it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VegaVideoPlayActivityTest {
    /**
     * Both paths exist in the folder from StubFolder.create(); SHORT ends about 2 s in, which the
     * end and countdown tests rely on.
     */
    private static final String CLIP = "/Movies/clip.mp4", SHORT = "/Movies/sound.wav";
    private final Context app = RuntimeEnvironment.getApplication();
    private StubMediaServer server;
    // what the player asked the server (seconds rounded), and each platform player made
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void connect() throws Exception {
        // The two recorder lists are handed to the helper, which fills them as requests and
        // players appear.
        server = VegaPlayTest.serve(StubFolder.create(), true, calls, players);
    }

    @After
    public void stop() {
        StubFolder.stop(server);
    }

    private String url(String path) {
        // The address a player's data source must match; it uses the port the server actually
        // bound.
        return "http://127.0.0.1:" + server.getPort() + "/file" + path;
    }

    /** The player as the information screen starts it: this video, from seek s, of a list. */
    private static ActivityController<VegaVideoPlayActivity> start(String path, double seek, String... list) {
        // Duration is always 12.0, whatever the file, with codec "android" and protocol "http".
        return VegaPlayTest.play(VegaVideoPlayActivity.class, new Intent("mobi.mivino.vega.action.VIEW_VIDEO").putExtra("path", path)
                .putExtra("seek", seek).putExtra("duration", 12.0).putExtra("list", list).putExtra("codec", "android").putExtra("protocol", "http"));
    }

    private static void run(int ms) {
        // idleFor moves the looper clock forward and runs every task that falls due, so waits in
        // the player pass without real sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the n-th player to play; then the player hides its controls once frames flow. */
    private void playing(int n) throws Exception {
        // n counts players since the test began: the player made after a seek or a skip to the
        // next video is number 2, and so on.
        Idle.until(() -> players.size() == n && players.get(n - 1).getState() == ShadowMediaPlayer.State.STARTED);
        // Gives the player time to hide its controls, so later checks start from a hidden state.
        run(300);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // The player's toasts use a custom layout, so the text is read from its text_status view
        // rather than the toast text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_status)).getText().toString();
    }

    private static int controls(Activity a) {
        return a.findViewById(R.id.area_control).getVisibility();
    }

    /** One finger from (x, y) by (dx, dy), in parts of the screen; (0, 0) is a tap. */
    private static void touch(Activity a, float x, float y, float dx, float dy) {
        View s = a.getWindow().getDecorView();
        // Fractions are scaled by the window size: with x 0.25 and dx 0.075, the finger ends at
        // 0.325 of the width.
        float w = s.getWidth(), h = s.getHeight();
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * w, y * h, 0));
        // A tap skips the move event, so down and up fall on the same point.
        if (dx != 0 || dy != 0)
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x + dx) * w, (y + dy) * h, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, (x + dx) * w, (y + dy) * h, 0));
    }

    private static void back(Activity a, boolean longPress) {
        // The long press is carried only by the flag on the down event; the up event is plain.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0, longPress ? KeyEvent.FLAG_LONG_PRESS : 0));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void playsPausesSeeksWithThePreviewZoomsAndCloseSavesThePosition() throws Exception {
        ActivityController<VegaVideoPlayActivity> c = start(CLIP, 0, CLIP);
        VegaVideoPlayActivity a = c.get();
        playing(1);
        assertEquals(DataSource.toDataSource(url(CLIP)), players.get(0).getDataSource());
        View play = a.findViewById(R.id.btn_play);
        play.performClick();
        // One click pauses the same player and the next starts it again; no new player is made.
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // a drag on the bar closes the player; the server's preview shows until play (seek_pause)
        SeekBar bar = (SeekBar) a.findViewById(R.id.bar_seek);
        // The listener is called directly, in the order a real drag calls it, with progress 6
        // marked as from the user.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        l.onProgressChanged(bar, 6, true);
        l.onStopTrackingTouch(bar);
        ImageView image = (ImageView) a.findViewById(R.id.image);
        // The preview arrives from the server after a delay; it is 160 pixels wide and the first
        // player has been released (END).
        Idle.until(() -> image.getDrawable() != null);
        assertEquals(160, image.getDrawable().getIntrinsicWidth());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        play.performClick();
        // Pressing play after the preview builds a second player at the chosen time, shown as
        // 00:06.
        playing(2);
        assertEquals("00:06", text(a, R.id.text_time));

        ImageButton zoom = (ImageButton) a.findViewById(R.id.btn_zoom);
        // Six clicks pass through five modes and come back to Crop, which is level 1 on the button
        // and zoomMode 1 once saved.
        for (String hint : new String[] { "Crop", "Fill", "4:3", "16:9", "Fit", "Crop" }) {
            zoom.performClick();
            assertEquals(hint, toast());
        }
        assertEquals(1, zoom.getDrawable().getLevel());

        a.findViewById(R.id.btn_close).performClick();
        c.pause();
        assertTrue(a.isFinishing());
        // The seek is sent to the server as a request of its own, then playback reopens at 6 s.
        assertEquals(Arrays.asList("play " + CLIP + " 0", "seek 6", "play " + CLIP + " 6", "close " + CLIP), calls);
        VegaSession.MediaPrefs saved = VegaSession.getInstance().loadMediaPrefs(app, CLIP);
        // The saved position is 6 s plus the time played since, so it is checked only to within
        // 0.3 s.
        assertEquals(6.3, saved.seek, 0.3);
        assertEquals(1, saved.zoomMode);
        assertEquals(CLIP, VegaSession.getInstance().loadLastPlayPref(app));
    }

    @Test
    public void homeSavesThePositionTheInformationScreenResumesFrom() throws Exception {
        ActivityController<VegaVideoPlayActivity> c = start(CLIP, 3, CLIP);
        playing(1);
        // About one second of play after the start at 3 s, so the saved seek should be near 4.3.
        run(1000);
        // userLeaving stands for pressing Home; the player finishes and closes the file on the
        // server.
        c.userLeaving();
        assertTrue(c.get().isFinishing());
        assertEquals(Arrays.asList("play " + CLIP + " 3", "close " + CLIP), calls);
        assertEquals(4.3, VegaSession.getInstance().loadMediaPrefs(app, CLIP).seek, 0.3);
    }

    @Test
    public void nextVideoOfTheListAtOnceAndAfterTheEndCountdown() throws Exception {
        VegaVideoPlayActivity a = start(SHORT, 0, SHORT, CLIP).get();
        playing(1);
        // The next button skips at once without waiting for the end of SHORT.
        a.findViewById(R.id.btn_next).performClick();
        playing(2);
        assertEquals(DataSource.toDataSource(url(CLIP)), players.get(1).getDataSource());
        assertEquals("clip", text(a, R.id.text_title));
        // CLIP is the last entry in the list, so there is no next button on its screen.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_next).getVisibility());

        // A second screen starts SHORT again; this time it runs to its end.
        a = start(SHORT, 0, SHORT, CLIP).get();
        playing(3);
        run(2000);
        // After 2 s SHORT has ended, the countdown shows 5 s and the next title is already
        // displayed.
        assertEquals("Next video in 5 s…", text(a, R.id.text_progress));
        assertEquals("clip", text(a, R.id.text_title));
        run(4000);
        assertEquals("Next video in 1 s…", text(a, R.id.text_progress));
        // Four more seconds bring the count to 1 and one more starts CLIP on a fourth player.
        run(1000);
        playing(4);
        assertEquals(DataSource.toDataSource(url(CLIP)), players.get(3).getDataSource());
        // each time the server closes the first video (off the main thread) and prepares the next
        Idle.until(() -> Collections.frequency(calls, "close " + SHORT) == 2);
        assertEquals(2, Collections.frequency(calls, "play " + CLIP + " 0"));
    }

    @Test
    public void withoutAutoNextTheEndClosesThePlayerAndCountsAsWatched() throws Exception {
        // With auto-next set to "none", reaching the end finishes the screen instead of counting
        // down.
        VegaSession.getPrefs(app).edit().putString("auto_next_video", "none").commit();
        ActivityController<VegaVideoPlayActivity> c = start(SHORT, 0, SHORT, CLIP);
        playing(1);
        run(2000);
        assertTrue(c.get().isFinishing());
        c.pause();
        // A video played to its end saves its full length, exactly 2.0, as the position, which
        // counts it as watched.
        assertEquals(2.0, VegaSession.getInstance().loadMediaPrefs(app, SHORT).seek, 0);
        assertEquals(Arrays.asList("play " + SHORT + " 0", "close " + SHORT), calls);
    }

    @Test
    public void tapTogglesControlsDragsSeekAndSetBrightnessAndVolume() throws Exception {
        VegaVideoPlayActivity a = start(CLIP, 0, CLIP).get();
        playing(1);
        // Controls are hidden after playing(1); each tap in the middle flips them.
        assertEquals(View.GONE, controls(a));
        touch(a, 0.5f, 0.5f, 0, 0);
        assertEquals(View.VISIBLE, controls(a));
        touch(a, 0.5f, 0.5f, 0, 0);
        assertEquals(View.GONE, controls(a));

        // 3/40 of the width is 9 s; the server's preview, then the controls to play on
        touch(a, 0.25f, 0.5f, 0.075f, 0);
        Idle.until(() -> calls.contains("seek 9"));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        Idle.until(() -> ((ImageView) a.findViewById(R.id.image)).getDrawable() != null);
        assertEquals(View.VISIBLE, controls(a));

        float light = a.getScreenBrightness();
        touch(a, 0.25f, 0.5f, 0, -0.25f);
        // An upward quarter-screen drag on the left half raises window brightness by 0.25.
        assertEquals(light + 0.25f, a.getWindow().getAttributes().screenBrightness, 0.01f);
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        touch(a, 0.75f, 0.5f, 0, -0.25f);
        // The same drag on the right half raises music volume by a quarter of its maximum; the
        // 1-step slack covers rounding.
        assertEquals(volume + Math.round(max * 0.25f), audio.getStreamVolume(AudioManager.STREAM_MUSIC), 1);
        // The status overlay shown during the gesture is gone once the finger lifts.
        assertEquals(View.GONE, a.findViewById(R.id.area_status).getVisibility());

        a.findViewById(R.id.btn_help).performClick();
        // The help button opens a popup of six gesture rows, the first titled Brightness.
        ViewGroup help = (ViewGroup) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Brightness", ((TextView) help.getChildAt(0).findViewById(android.R.id.title)).getText());
        assertEquals(6, help.getChildCount());
    }

    @Test
    public void longBackLocksTouchesAndKeysUntilTheNextLongBack() throws Exception {
        VegaVideoPlayActivity a = start(CLIP, 0, CLIP).get();
        playing(1);
        back(a, true);
        // A long Back toggles the lock, and the toast says which way it went.
        assertEquals("Screen locked", toast());
        touch(a, 0.5f, 0.5f, 0, 0);
        // While locked, the tap and the play/pause key are both ignored, and a short Back only
        // shows a hint toast.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        back(a, false);
        assertEquals("Locked: hold Back to unlock", toast());
        assertEquals(View.GONE, controls(a));
        // The player keeps running and the screen stays open throughout the lock.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertFalse(a.isFinishing());

        back(a, true);
        assertEquals("Screen unlocked", toast());
        touch(a, 0.5f, 0.5f, 0, 0);
        assertEquals(View.VISIBLE, controls(a));
        // After unlocking, a short Back closes the player again.
        back(a, false);
        assertTrue(a.isFinishing());
    }

    @Test
    public void playerOrServerErrorShowsTheVideoFailDialog() throws Exception {
        VegaVideoPlayActivity a = start(CLIP, 0, CLIP).get();
        // A second screen asks for a file the server lacks, so its failure comes from the server
        // and not from a player.
        VegaVideoPlayActivity gone = start("/Movies/gone.mp4", 0, "/Movies/gone.mp4").get();
        playing(1);
        // An error is raised on the first screen's player; both screens are then expected to show
        // the video-fail dialog.
        players.get(0).invokeErrorListener(1, -1004);
        Idle.until(() -> a.getSupportFragmentManager().findFragmentByTag("video-fail") != null
                && gone.getSupportFragmentManager().findFragmentByTag("video-fail") != null);
        // A player error still closes the file on the server.
        assertTrue(calls.contains("close " + CLIP));
    }

    @Test
    public void thePreviewResourceScaledToAViewStaysDrawable() {
        ImageView view = new ImageView(app);
        view.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
        // Scaling a resource to a 10 by 10 view gives a 10-pixel-wide bitmap.
        assertEquals(10, VegaMediaUtils.scaleBitmapToView(null, view, R.drawable.bg_default_preview).getWidth());
        // The shared resource bitmap must not be recycled by the scaling, or later loads of the
        // same drawable would break.
        assertFalse(((BitmapDrawable) app.getResources().getDrawable(R.drawable.bg_default_preview)).getBitmap().isRecycled());
    }
}
