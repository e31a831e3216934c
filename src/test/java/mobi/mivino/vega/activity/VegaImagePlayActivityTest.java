/*
 * Tests the image viewer against a stub server whose Pictures folder also gets a 16 × 40
 * three.png. Each image is told apart by the width of the bitmap shown, 64 for one, 16 for three
 * and 32 for two, in list order. Touches are built by hand as timed MotionEvents, and slideshow
 * steps are driven by advancing the main looper 4000 ms at a time. Opening happens either from the
 * image list screen or from a VIEW_IMAGE intent carrying the list.
 */
package mobi.mivino.vega.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import mobi.mivino.vega.Idle;
import mobi.mivino.vega.R;
import mobi.mivino.vega.server.StubFolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vegastub.StubMediaServer;

/** The image viewer, opened as the image list opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VegaImagePlayActivityTest {
    /**
     * The list in name order, as the image list screen sends it.
     */
    private static final String[] LIST = { "/Pictures/one.png", "/Pictures/three.png", "/Pictures/two.png" };
    private StubMediaServer server;

    @Before
    public void connect() throws Exception {
        File root = StubFolder.create();
        // A 16-pixel width gives three.png a width unlike the other two images.
        ImageIO.write(new BufferedImage(16, 40, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Pictures/three.png"));
        server = StubFolder.connect(root, null);
    }

    @After
    public void stop() {
        StubFolder.stop(server);
    }

    private static VegaImagePlayActivity open(Intent intent) {
        return Robolectric.buildActivity(VegaImagePlayActivity.class, intent).setup().get();
    }

    /**
     * A slideshow intent carries no path; otherwise the path names the image to open first. Each
     * intent gets its own copy of LIST.
     */
    private static Intent view(String path, boolean slideshow) {
        Intent intent = new Intent("mobi.mivino.vega.action.VIEW_IMAGE").putExtra("list", LIST.clone());
        return slideshow ? intent.putExtra("slideshow", true) : intent.putExtra("path", path);
    }

    /** Waits until the viewer shows image n of the list (by its width: 64, 16, 32), at place n. */
    private static void waitShown(VegaImagePlayActivity a, int n) throws Exception {
        // For example n = 1 waits for width 16, then expects the index text "2".
        waitWidth(a, new int[] { 64, 16, 32 }[n]);
        assertEquals(String.valueOf(n + 1), text(a, R.id.text_index));
    }

    /**
     * The placeholder is a BitmapDrawable too, so its width can be awaited the same way.
     */
    private static void waitWidth(final VegaImagePlayActivity a, final int width) throws Exception {
        Idle.until(() -> {
            Drawable d = ((ImageView) a.findViewById(R.id.image)).getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
        });
    }

    private static String text(VegaImagePlayActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean controlsShown(VegaImagePlayActivity a) {
        return a.findViewById(R.id.area_control).getVisibility() == View.VISIBLE;
    }

    /** A quick horizontal swipe on the image, in five 10 ms moves. */
    private static void swipe(VegaImagePlayActivity a, float from, float to) {
        // The finger lifts at t + 60, 10 ms after the last move, at the end point.
        long t = drag(a, from, to);
        a.findViewById(R.id.image).dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, 100, 0));
    }

    /** The swipe's moves, the finger kept down; gives the time it began. */
    private static long drag(VegaImagePlayActivity a, float from, float to) {
        View image = a.findViewById(R.id.image);
        long t = SystemClock.uptimeMillis();
        // Moves at t + 10 to t + 50 ms, each a fifth of the way at y 100; from 250 to 50 that is
        // 210, 170, 130, 90, 50. No ACTION_UP is sent.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        for (int i = 1; i <= 5; i++)
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, 100, 0));
        return t;
    }

    private static void tap(VegaImagePlayActivity a) {
        View image = a.findViewById(R.id.image);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void listTapOpensViewerOnTheFetchedImage() throws Exception {
        // The list of /Pictures holds 3 rows; tapping row 2 sends VIEW_IMAGE with two.png and the
        // whole list, which resolves to the viewer.
        VegaImageListActivity list = Robolectric.buildActivity(VegaImageListActivity.class,
                new Intent().putExtra("path", "/Pictures")).setup().get();
        final ListView rows = (ListView) list.findViewById(android.R.id.list);
        Idle.until(() -> rows.getCount() == 3);
        rows.performItemClick(null, 2, 2);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("mobi.mivino.vega.action.VIEW_IMAGE", intent.getAction());
        assertEquals("/Pictures/two.png", intent.getStringExtra("path"));
        assertArrayEquals(LIST, intent.getStringArrayExtra("list"));
        assertEquals(VegaImagePlayActivity.class.getName(), list.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        VegaImagePlayActivity viewer = open(intent);
        // The viewer opens on the third image, titled "two"; its entry in paths is replaced by an
        // http URL on the stub server's port under /file/.
        waitShown(viewer, 2);
        assertEquals("two", text(viewer, R.id.text_title));
        assertEquals("3", text(viewer, R.id.text_size));
        assertTrue(viewer.paths[2], viewer.paths[2].startsWith("http://127.0.0.1:" + server.getPort() + "/file/"));
    }

    @Test
    public void theListRebuiltAfterTheProcessWasKilledIsShownOnce() throws Exception {
        ActivityController<VegaImageListActivity> c = Robolectric.buildActivity(VegaImageListActivity.class,
                new Intent().putExtra("path", "/Pictures")).setup();
        Idle.until(() -> ((ListView) c.get().findViewById(android.R.id.list)).getCount() == 3);
        // The image list screen, rebuilt as after its process was killed, must hold one child in
        // frag_image_list and load its 3 rows again.
        VegaImageListActivity list = VegaVideoScreensTest.rebuilt(c);
        assertEquals(1, ((ViewGroup) list.findViewById(R.id.frag_image_list)).getChildCount());
        Idle.until(() -> ((ListView) list.findViewById(android.R.id.list)).getCount() == 3);
    }

    @Test
    public void flingAndButtonsGoToNextAndPrevious() throws Exception {
        VegaImagePlayActivity viewer = open(view("/Pictures/three.png", false));
        waitShown(viewer, 1);
        // Swiping left, 250 to 50, goes to the next image; swiping right goes back.
        swipe(viewer, 250, 50);
        waitShown(viewer, 2);
        swipe(viewer, 50, 250);
        waitShown(viewer, 1);
        // Prev from image 1 reaches image 0 with the controls hidden; prev again on the first
        // image stays there and shows the controls.
        viewer.findViewById(R.id.btn_prev).performClick();
        waitShown(viewer, 0);
        assertFalse(controlsShown(viewer));
        viewer.findViewById(R.id.btn_prev).performClick();
        assertTrue(controlsShown(viewer));
        viewer.findViewById(R.id.btn_next).performClick();
        waitShown(viewer, 1);
        // a drag alone, with no fling, goes one image on too
        drag(viewer, 250, 50);
        waitShown(viewer, 2);
        drag(viewer, 50, 250);
        waitShown(viewer, 1);
    }

    @Test
    public void seekBarJumpsToTheImage() throws Exception {
        VegaImagePlayActivity viewer = open(view("/Pictures/one.png", false));
        waitShown(viewer, 0);
        // A tap shows the controls, and 100 ms of looper time lets them appear; the bar's max is
        // 2, one less than the three images.
        tap(viewer);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        SeekBar bar = (SeekBar) viewer.findViewById(R.id.bar_seek);
        assertEquals(2, bar.getMax());
        long t = SystemClock.uptimeMillis();
        int y = bar.getHeight() / 2;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        // The index text follows the thumb during the drag, reaching "3" at the bar's far end; the
        // image is awaited after release.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
        assertEquals("3", text(viewer, R.id.text_index));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
        waitShown(viewer, 2);
    }

    @Test
    public void playRunsTheSlideShowToTheEnd() throws Exception {
        VegaImagePlayActivity viewer = open(view("/Pictures/three.png", false));
        waitShown(viewer, 1);
        // Play keeps the screen on; 4000 ms later image 2 shows with the controls hidden, and 4000
        // ms more on the last image ends the show, bringing the controls back and clearing
        // keep-screen-on.
        viewer.findViewById(R.id.btn_play).performClick();
        assertTrue(viewer.findViewById(R.id.image).getKeepScreenOn());
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        waitShown(viewer, 2);
        assertFalse(controlsShown(viewer));
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        assertTrue(controlsShown(viewer));
        assertFalse(viewer.findViewById(R.id.image).getKeepScreenOn());
        waitShown(viewer, 2);
    }

    @Test
    public void listSlideshowOpensViewerInSlideShowMode() throws Exception {
        VegaImageListActivity list = Robolectric.buildActivity(VegaImageListActivity.class,
                new Intent().putExtra("path", "/Pictures")).setup().get();
        final ListView rows = (ListView) list.findViewById(android.R.id.list);
        Idle.until(() -> rows.getCount() == 3);
        // Options item 0 of the list screen starts the viewer with "slideshow" true; it opens on
        // image 0, keeps the screen on and moves on after 4000 ms.
        shadowOf(list).getOptionsMenu().performIdentifierAction(0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("slideshow", false));

        VegaImagePlayActivity viewer = open(intent);
        waitShown(viewer, 0);
        assertTrue(viewer.findViewById(R.id.image).getKeepScreenOn());
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        waitShown(viewer, 1);
    }

    @Test
    public void exportIsLockedInTheFreeEdition() throws Exception {
        VegaImagePlayActivity viewer = open(view("/Pictures/one.png", false));
        waitShown(viewer, 0);
        // Each export item is picked in turn; each only shows "<name> needs the full version.",
        // with nothing inserted, no activity started and no "export-fail" dialog.
        String[] names = { "Set as wallpaper", "Save to gallery", "Share via" };
        for (int i = 0; i < 3; i++) {
            viewer.findViewById(R.id.btn_export).performClick();
            LinearLayout menu = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            assertEquals(names[i], ((TextView) menu.getChildAt(i)).getText().toString());
            menu.getChildAt(i).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(names[i] + " needs the full version.", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().isEmpty());
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertNull(viewer.getSupportFragmentManager().findFragmentByTag("export-fail"));
    }

    @Test
    public void shareSendsTheImageAsAContentUriItGrantsToRead() throws Exception {
        VegaImagePlayActivity viewer = open(view("/Pictures/one.png", false));
        waitShown(viewer, 0);
        // Sharing starts a chooser whose wrapped intent carries a content URI with the read grant;
        // querying the URI gives "picture.jpg" and a size equal to the length of pageCache[0].
        viewer.shareImage();
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Cursor file = viewer.getContentResolver().query(uri, null, null, null, null);
        assertTrue(file.moveToFirst());
        assertEquals("picture.jpg " + viewer.pageCache[0].length, file.getString(0) + " " + file.getLong(1));
        file.close();
    }

    @Test
    public void anImageThatCannotBeHadShowsThePlaceholder() throws Exception {
        // The first entry does not exist: the placeholder shows, its paths entry stays the plain
        // path, and next still loads one.png at width 64.
        VegaImagePlayActivity viewer = open(new Intent().putExtra("list", new String[] { "/Pictures/gone.png", "/Pictures/one.png" }));
        waitWidth(viewer, BitmapFactory.decodeResource(viewer.getResources(), R.drawable.bg_image_stub_large).getWidth());
        assertEquals("/Pictures/gone.png", viewer.paths[0]);
        viewer.findViewById(R.id.btn_next).performClick();
        waitWidth(viewer, 64);
    }

    @Test
    public void aTapStopsTheSlideShow() throws Exception {
        // In slideshow mode the controls start hidden; a tap shows them and clears keep-screen-on,
        // and 4000 ms later image 0 is still shown, so the show has stopped.
        VegaImagePlayActivity viewer = open(view(null, true));
        waitShown(viewer, 0);
        assertFalse(controlsShown(viewer));
        tap(viewer);
        assertTrue(controlsShown(viewer));
        assertFalse(viewer.findViewById(R.id.image).getKeepScreenOn());
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        waitShown(viewer, 0);
    }
}
