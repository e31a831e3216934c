/*
 * Robolectric tests of VegaImagePlayActivity. It is opened on two server pictures, and each step
 * waits until the right bitmap is shown. Touches are fed to the image view, and the main looper's
 * clock is advanced to drive the viewer's posted and animated work. Each test gets a fresh
 * StubMediaServer from connect(), stopped in stop().
 */
package mobi.mivino.vega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import mobi.mivino.vega.server.StubFolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import vegastub.StubMediaServer;

/** The image viewer, started with a list of server paths and an index. */
@RunWith(RobolectricTestRunner.class)
public class VegaImagePlayActivityTest {
	private StubMediaServer m_server;

	@Before
	public void connect() throws Exception {
		m_server = StubFolder.connect(StubFolder.create(), null);
	}

	@After
	public void stop() {
		StubFolder.stop(m_server);
	}

	private static VegaImagePlayActivity open(int index) {
		// setup() runs the activity through create, start and resume, so loading begins at once.
		Intent intent = new Intent().putExtra("list", new String[] { "/Pictures/one.png", "/Pictures/two.png" }).putExtra("index", index);
		return Robolectric.buildActivity(VegaImagePlayActivity.class, intent).setup().get();
	}

	/**
	 * Waits until image n (one.png 64 wide, two.png 32) is shown, counted as n+1 of 2. The clock
	 * moves on too: the viewer posts the image once the old one's animation is over.
	 */
	private static void waitShown(final VegaImagePlayActivity a, int n) throws Exception {
		// The two images differ in width, so the bitmap's width tells which one is shown.
		final int width = n == 0 ? 64 : 32;
		Idle.until(() -> {
			// Moving the clock 50 ms on each poll lets delayed posts, such as the end of the old
			// image's animation, run.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Drawable d = ((ImageView) a.findViewById(R.id.image)).getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
		});
		assertEquals((n + 1) + "/2", ((TextView) a.findViewById(R.id.text_size)).getText().toString());
	}

	private static boolean controlsShown(VegaImagePlayActivity a) {
		return a.findViewById(R.id.area_control).getVisibility() == View.VISIBLE;
	}

	@Test
	public void opensOnTheFetchedImage() throws Exception {
		VegaImagePlayActivity viewer = open(1);
		waitShown(viewer, 1);
		assertEquals("two", ((TextView) viewer.findViewById(R.id.header_title)).getText().toString());
		assertFalse(controlsShown(viewer));
	}

	@Test
	public void flingGoesToTheNext() throws Exception {
		VegaImagePlayActivity viewer = open(0);
		waitShown(viewer, 0);
		View image = viewer.findViewById(R.id.image);
		long t = SystemClock.uptimeMillis();
		// A leftward drag from x 250 to 50 in 60 ms, moving 40 px every 10 ms, is fast enough to
		// count as a fling to the next image.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
		for (int i = 1; i <= 5; i++)
			image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 250 - 40 * i, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, 100, 0));
		waitShown(viewer, 1);
	}

	/**
	 * In Matrix.getValues order, index 0 is the horizontal scale.
	 */
	private static float scale(ImageView image) {
		float[] v = new float[9];
		image.getImageMatrix().getValues(v);
		return v[0];
	}

	/**
	 * Builds one pointer per x,y pair, with ids 0, 1 and so on, all at the same time t.
	 */
	private static MotionEvent touch(long t, int action, float... xy) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[p.length];
		for (int i = 0; i < p.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(t, t, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void doubleTapFillsAndPinchZooms() throws Exception {
		VegaImagePlayActivity viewer = open(0);
		waitShown(viewer, 0);
		ImageView image = (ImageView) viewer.findViewById(R.id.image);
		long t = SystemClock.uptimeMillis();
		// Two taps at the same point, 100 ms apart, form a double tap.
		for (int i = 0; i < 2; i++) {
			image.dispatchTouchEvent(touch(t + 100 * i, MotionEvent.ACTION_DOWN, 100, 100));
			image.dispatchTouchEvent(touch(t + 100 * i + 20, MotionEvent.ACTION_UP, 100, 100));
		}
		// Lets the zoom animation finish before the scale is read.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// one.png is 64x48: filling the view's height zooms past fitting its width
		float fill = scale(image);
		assertEquals(image.getHeight() / 48f, fill, 0.1f);

		t += 2000;
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 100));
		// The second finger goes down at x 200, with pointer index 1 packed into the action. The
		// move then spreads the fingers from 100 px to 200 px apart, so the scale should grow well
		// past the fill scale.
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		image.dispatchTouchEvent(touch(t + 20, MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertTrue(scale(image) > fill * 1.2f);
	}

	@Test
	public void slideShowRunsToTheEnd() throws Exception {
		VegaImagePlayActivity viewer = open(0);
		waitShown(viewer, 0);
		viewer.findViewById(R.id.btn_play).performClick();
		// The screen is kept on while the show runs.
		assertTrue(viewer.findViewById(R.id.image).getKeepScreenOn());
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		waitShown(viewer, 1);
		assertFalse(controlsShown(viewer));
		// With no image after the last one, the show ends: the controls come back and
		// keep-screen-on is cleared.
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		assertTrue(controlsShown(viewer));
		assertFalse(viewer.findViewById(R.id.image).getKeepScreenOn());
	}

	@Test
	public void aClosedSlideShowStops() throws Exception {
		// No "index" extra, so the viewer starts on the first image.
		Intent intent = new Intent().putExtra("list", new String[] { "/Pictures/one.png", "/Pictures/two.png" });
		ActivityController<VegaImagePlayActivity> c = Robolectric.buildActivity(VegaImagePlayActivity.class, intent).setup();
		waitShown(c.get(), 0);
		c.get().findViewById(R.id.btn_play).performClick();
		// The show is started and the activity destroyed; after 5 s the counter still reads "1/2",
		// so no further image was shown.
		c.pause().stop().destroy();
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		assertEquals("1/2", ((TextView) c.get().findViewById(R.id.text_size)).getText().toString());
	}

	@Test
	public void anEmptyListClosesTheViewer() {
		Intent intent = new Intent().putExtra("list", new String[0]);
		// create() alone is enough: an empty list finishes the activity right away.
		assertTrue(Robolectric.buildActivity(VegaImagePlayActivity.class, intent).create().get().isFinishing());
	}
}
