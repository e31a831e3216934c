/*
 * Full-screen image viewer that pages through a list of image addresses handed over in the
 * launching intent. A background task downloads the current image and its nearby entries, and an
 * exit animation plays before each new bitmap appears. Touch input reaches moveImage and
 * scaleImage through a gesture detector and a two-finger pinch handler. Both build a matrix in
 * m_matrix and pass it to setImageMatrix, which clamps zoom and panning and may start an animated
 * settle toward m_inter_matrix. Settle ticks, fling steps, slide-show advances, ad hiding and
 * decoded bitmaps all arrive as messages on one Handler whose handleMessage performs each step.
 */
package mobi.mivino.vega;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.util.VegaStrings;
import mobi.mivino.vega.util.VegaSystemUI;

public class VegaImagePlayActivity extends VegaActivity implements Handler.Callback, View.OnTouchListener
{
	/**
	 * Modes for setImageMatrix, compared with >= so a higher mode includes the lower one's
	 * behaviour: NONE applies the clamped matrix at once, CLIP animates only when clamping was
	 * needed, SMOOTH always animates to the target.
	 */
	private static final int INTERPOLATE_NONE = 0;
	private static final int INTERPOLATE_CLIP = 1;
	private static final int INTERPOLATE_SMOOTH = 2;
	
	/**
	 * Durations in milliseconds: how long a fling decays, how long a settle animation runs, the
	 * slide-show period, and how long until the ad is hidden.
	 */
	private static final int DELAY_FLING = 800;
	private static final int DELAY_INTERPOLATE = 600;
	private static final int DELAY_SLIDE_SHOW = 5000;
	private static final int DELAY_AD = 20000;
	
	/**
	 * Message codes dispatched in handleMessage.
	 */
	private static final int OP_SLIDE_SHOW = 1;
	private static final int OP_HIDE_AD = 2;
	private static final int OP_CHANGE = 3;
	private static final int OP_INTERPOLATE = 4;
	private static final int OP_FLING = 5;
	
	private ImageButton m_btn_play;
	private SeekBar m_seek_bar;
	private TextView m_text_count;
	private TextView m_text_header;

	private ImageView m_image;
	private int m_index;
	/**
	 * Entries starting with "/" are replaced from the background task by the address the server
	 * prepares, so each entry is resolved once.
	 */
	private String[] m_list;
	/**
	 * Downloaded bytes by list position, kept only for a window around m_index; null means not
	 * loaded yet or dropped.
	 */
	private byte[][] m_list_data;
	private GestureDetector m_gesture;
	
	/**
	 * m_inter_matrix is the target of a running settle animation; m_matrix is reused as scratch
	 * for the matrix currently on screen.
	 */
	private Matrix m_inter_matrix = new Matrix();
	private Matrix m_matrix = new Matrix();
	private boolean m_interpolating;
	
	/**
	 * Pinch midpoint and finger spacing from the previous event, updated on every two-finger move.
	 */
	private float m_base_mx;
	private float m_base_my;
	private float m_base_dist;
	
	private boolean m_fling;
	/**
	 * Fling speed in pixels per millisecond at the start, plus the fling start time and the time
	 * of the last step.
	 */
	private float m_fling_x;
	private float m_fling_y;
	private long m_fling_start;
	private long m_fling_time;
	
	private long m_inter_start;
	
	private VegaLicense m_ad;
	
	private boolean m_slide_show;
	private LoadImageTask m_load_task;
	private Handler m_handler = new Handler(this);
	
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		getSupportActionBar().hide();
		
		VegaSystemUI.setFullScreen(getWindow(), true);
		setContentView(R.layout.view_image);
		
		// A fresh launch reads the intent; a recreated activity reads the saved bundle. Later code
		// reads m_list[index], so an empty list ends the activity here.
		if (state == null) {
			Intent i = getIntent();
			
			m_index = i.getIntExtra("index", 0);
			if (m_index < 0)
				m_index = 0;
			
			m_list = i.getStringArrayExtra("list");
			
			if (m_list == null || m_list.length == 0) {				
				finish();
				return;
			}
		} else {
			m_index = state.getInt("index");
			m_list = state.getStringArray("list");
		}
		
		m_image = (ImageView)findViewById(R.id.image);
		m_text_header = (TextView)findViewById(R.id.header_title);
		m_text_count = (TextView)findViewById(R.id.text_size);
		
		// Allocated fresh even after recreation, so every image is downloaded again.
		m_list_data = new byte[m_list.length][];
		
		m_btn_play = (ImageButton)findViewById(R.id.btn_play);
		m_btn_play.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				setSlideShow(!m_slide_show);
			}
		});
		
		m_seek_bar = (SeekBar)findViewById(R.id.seek_bar);
		m_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar v) {
				m_btn_play.setEnabled(true);
				loadImage(v.getProgress(), R.anim.slide_top_out, R.anim.slide_top_in);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar v) {
				// Dragging the bar stops the slide show so a timed advance cannot load an image
				// mid-drag.
				m_btn_play.setEnabled(false);
				setSlideShow(false);
			}
			
			@Override
			public void onProgressChanged(SeekBar v, int progress, boolean from_user) {
				// Only user drags update the header and counter; false keeps the bar from being
				// reset under the finger.
				if (from_user)
					updateInfo(progress, false);
			}
		});
		
		SimpleOnGestureListener listener = new SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				return onGestureFling(e1, e2, velocityX, velocityY);
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Double tap toggles between fit-to-view and fill-the-view scaling, animated.
				resetImage(!isFitCenter(), true);
				return true;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				setInfoVisible(!isInfoVisible());
				return true;
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				// Scroll distances are old minus new position, so they are negated to move the
				// image with the finger.
				moveImage(-distanceX, -distanceY, false);
				return true;
			}
		};
		
		m_gesture = new GestureDetector(this, listener);
		m_gesture.setOnDoubleTapListener(listener);
		m_image.setOnTouchListener(this);
		
		m_ad = VegaLicense.create(this);
		m_ad.setAdKeywords("image");
		// The hide timer is armed only when an ad is present.
		if (m_ad.hasAd()) {
			m_handler.sendEmptyMessageDelayed(OP_HIDE_AD, DELAY_AD);
		}
		
		setInfoVisible(false);
		// The first image has no exit animation, only the enter one.
		loadImage(m_index, 0, R.anim.transition_in);
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		
		// The view size changes with the configuration, so the image snaps back to fit without
		// animation.
		resetImage(true, false);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("index", m_index);
		outState.putStringArray("list", m_list);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// A closed viewer downloads, advances and hides nothing more.
		if (m_load_task != null)
			m_load_task.cancel(false);
		m_handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		
		// Keeps only the current image and its direct neighbours, a tighter window than
		// loadImage's: at index 5 only 4, 5 and 6 survive.
		if (m_list_data != null) {
			for (int i = 0; i < m_list_data.length; i++) {
				if (i < m_index - 1 || i > m_index + 1)
					m_list_data[i] = null;
			}
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Returning false means no options menu is shown.
    	return false;
    }
	
	private void setSlideShow(boolean show)
	{
		m_slide_show = show;
		
		if (m_slide_show) {
			m_btn_play.setBackgroundResource(R.drawable.icon_pause);
			// The first advance comes after half a period (2500 ms); handleMessage schedules later
			// ones a full period apart.
			m_handler.sendEmptyMessageDelayed(OP_SLIDE_SHOW, DELAY_SLIDE_SHOW / 2);
			m_image.setKeepScreenOn(true);
			setInfoVisible(false);
		} else {
			m_btn_play.setBackgroundResource(R.drawable.icon_play);
			m_handler.removeMessages(OP_SLIDE_SHOW);
			m_image.setKeepScreenOn(false);
		}
	}
	
	private boolean isInfoVisible()
	{
		// The controls area's visibility serves as the single "info shown" flag.
		View area_control = findViewById(R.id.area_control);
		return area_control.getVisibility() == View.VISIBLE;
	}
	
	private void setInfoVisible(boolean visible)
	{
		View area_info = findViewById(R.id.area_info);
		View area_control = findViewById(R.id.area_control);
		
		if (visible) {
			// The info area stays hidden while the ad is shown.
			area_info.setVisibility(m_ad.isAdShown() ? View.GONE : View.VISIBLE);
			area_control.setVisibility(View.VISIBLE);
		} else {
			area_info.setVisibility(View.GONE);
			area_control.setVisibility(View.GONE);
		}
		
		// The system UI goes full screen exactly when the info overlay is hidden.
		VegaSystemUI.setFullScreen(getWindow(), !visible);
	}
	
	private void updateInfo(int index, boolean update_seek_bar)
	{
		m_btn_play.setBackgroundResource(m_slide_show ? R.drawable.icon_pause : R.drawable.icon_play);
		
		String url = Uri.decode(m_list[index]);
		m_text_header.setText(VegaStrings.forFileName(url, false));
		
		if (m_list.length == 0) {
			m_text_count.setText("0/0");
			if (update_seek_bar) {
				m_seek_bar.setMax(0);
				m_seek_bar.setProgress(0);
			}
		} else {
			// Counter is 1-based: index 0 of 12 shows "1/12". A bar maximum of length - 1 makes
			// progress equal to the list index.
			m_text_count.setText((index + 1) + "/" + m_list.length);
			if (update_seek_bar) {
				m_seek_bar.setMax(m_list.length - 1);
				m_seek_bar.setProgress(m_index);
			}
		}
	}
	
	/**
	 * Cancelling only marks the old task; it checks isCancelled between downloads and during
	 * reads.
	 */
	private void loadImage(int index, int anim_out, int anim_in)
	{
		if (m_load_task != null) {
			m_load_task.cancel(false);
			m_load_task = null;
		}
		
		// m_index must be set before the task starts, because the task decodes and posts only the
		// entry equal to m_index.
		m_index = index;
		// Drops cached bytes outside index ±2: at index 5, entries 3 to 7 are kept.
		for (int i = 0; i < m_list_data.length; i++) {
			if (i < index - 2 || i > index + 2)
				m_list_data[i] = null;
		}
		
		m_load_task = new LoadImageTask(anim_out, anim_in);
		// The current image is fetched first, then the next, the previous, and the one after next.
		// Out-of-range positions are skipped by the task.
		m_load_task.execute(index, index + 1, index - 1, index + 2);
		
		updateInfo(index, true);
	}

	private boolean nextImage(int anim_out, int anim_in)
	{
		// Returns false at either end of the list, which stops the slide show.
		if (m_index + 1 < m_list.length) {
			loadImage(m_index + 1, anim_out, anim_in);
			return true;
		} else {
			return false;
		}
	}
	
	private boolean prevImage(int anim_out, int anim_in)
	{
		if (m_index > 0) {
			loadImage(m_index - 1, anim_out, anim_in);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * In matrix mode the image counts as fitted when its mapped bounds are centred within 5 px and
	 * one side matches the view within 1 px while the other is not larger. For example, in a
	 * 1000x800 view a 1000x600 image centred at (500,400) counts as fitted. Fill scaling counts as
	 * not fitted; a missing drawable leaves the default true.
	 */
	private boolean isFitCenter()
	{
		boolean fit_center = true;
		ScaleType type = m_image.getScaleType();
		
		if (type == ScaleType.FIT_CENTER) {
			fit_center = true;
		} else if (type == ScaleType.MATRIX) {
			Drawable bm = m_image.getDrawable();
			if (bm != null) {
				RectF rect = new RectF(0, 0, bm.getIntrinsicWidth(), bm.getIntrinsicHeight());
				m_matrix.mapRect(rect);
				
				float dx_c = rect.centerX() - m_image.getWidth() / 2;
				float dy_c = rect.centerY() - m_image.getHeight() / 2;
				float dx = rect.width() - m_image.getWidth();
				float dy = rect.height() - m_image.getHeight();
				
				if (Math.abs(dx_c) < 5 && Math.abs(dy_c) < 5 && ((Math.abs(dx) < 1 && dy < 1) || (dx < 1 && Math.abs(dy) < 1)))
					fit_center = true;
				else
					fit_center = false;
			}
		} else {
			fit_center = false;
		}
		
		return fit_center;
	}
	
	/**
	 * Blends all nine entries linearly and writes the result into cur_matrix. Each tick blends
	 * from the matrix left by the previous tick, using the fraction of time elapsed since the
	 * start, so the motion eases out rather than moving at constant speed.
	 */
	private Matrix interpolateMatrix(Matrix cur_matrix, Matrix next_matrix, float pct)
	{
		float[] mv_cur = new float[9];
		float[] mv_next = new float[9];
		
		cur_matrix.getValues(mv_cur);
		next_matrix.getValues(mv_next);
		
		float pct_inv = 1.0f - pct;
		
		for (int i = 0; i < 9; i++) {
			mv_cur[i] = mv_next[i] * pct + mv_cur[i] * pct_inv;
		}
		
		cur_matrix.setValues(mv_cur);
		
		return cur_matrix;
	}
	
	/**
	 * Fitting uses the smaller view/image ratio and filling the larger; the result is then
	 * centred. For a 1000x800 view and a 2000x1000 image, fit gives scale 0.5 with translation
	 * (0,150), and fill gives 0.8 with (-300,0). Without a drawable the matrix is returned
	 * untouched and may be null.
	 */
	private Matrix resetImageMatrix(Matrix matrix, boolean fit_center)
	{
		Drawable bm = m_image.getDrawable();
		
		if (bm != null) {
			int ww = m_image.getWidth();
			int hh = m_image.getHeight();
			int w = bm.getIntrinsicWidth();
			int h = bm.getIntrinsicHeight();
			float sw = (float)ww / w;
			float sh = (float)hh / h;
			float min;
			
			if (fit_center)
				min = Math.min(sw, sh);
			else
				min = Math.max(sw, sh);

			if (matrix == null)
				matrix = new Matrix();

			matrix.setScale(min, min);
			matrix.postTranslate((ww - (w * min)) / 2.0f, (hh - (h * min)) / 2.0f);
		}

		return matrix;
	}
	
	/**
	 * For the two automatic scale types the matrix is rebuilt with resetImageMatrix; otherwise the
	 * view's matrix is copied into the passed object, which must then be non-null.
	 */
	private Matrix getImageMatrix(Matrix matrix)
	{
		ScaleType type = m_image.getScaleType();
		
		if (type == ScaleType.FIT_CENTER) {
			matrix = resetImageMatrix(matrix, true);
		} else if (type == ScaleType.CENTER_CROP) {
			matrix = resetImageMatrix(matrix, false);
		} else {
			matrix.set(m_image.getImageMatrix());
		}
		
		return matrix;
	}
	
	/**
	 * Returns true when the matrix was accepted without clamping. Only the x scale and the
	 * translations are read, so a uniform scale without rotation is assumed.
	 */
	private boolean setImageMatrix(Matrix matrix, int interpolate, boolean now)
	{
		Drawable bm = m_image.getDrawable();
		if (bm == null) {
			m_image.setScaleType(ScaleType.FIT_CENTER);
			return false;
		}
		
		float[] mv = new float[9];
		boolean clip = false;
		
		matrix.getValues(mv);
		float s = mv[Matrix.MSCALE_X];
		float dx = mv[Matrix.MTRANS_X];
		float dy = mv[Matrix.MTRANS_Y];
		
		int ww = m_image.getWidth();
		int hh = m_image.getHeight();
		int w = bm.getIntrinsicWidth();
		int h = bm.getIntrinsicHeight();
		
		float sw = (float)ww / w;
		float sh = (float)hh / h;
		float s_min = Math.min(sw, sh);
		// Zoom ranges from the fit ratio up to at least 8x, or three times the fill ratio if that
		// is larger. For a 1000x800 view and a 2000x1000 image the range is 0.5 to 8.
		float s_max = Math.max(8.0f, Math.max(sw, sh) * 3.0f);
		
		// At or below fit scale, within a 0.0001 tolerance. In CLIP mode a matrix clearly below
		// fit is shown as given and then animated back to fit, returning false.
		if (s <= s_min + 0.0001) {
			if (interpolate >= INTERPOLATE_CLIP && s < s_min - 0.0001) {
				m_image.setScaleType(ScaleType.MATRIX);
				m_image.setImageMatrix(matrix);
				
				startInterpolate(resetImageMatrix(m_inter_matrix, true), now);
				return false;
			} else {
				if (interpolate >= INTERPOLATE_SMOOTH) {
					// The only SMOOTH caller passes m_matrix itself, so this overwrites the
					// request with the matrix now on screen. If that is zoomed in past fit, the
					// zoom-out is animated instead of snapped.
					m_matrix = getImageMatrix(m_matrix);
					matrix.getValues(mv);
					if (mv[Matrix.MSCALE_X] >= s_min + 0.0001) {
						startInterpolate(resetImageMatrix(m_inter_matrix, true), now);
						return true;
					}
				}
				
				m_image.setScaleType(ScaleType.FIT_CENTER);
				return true;
			}
		} else {
			if (s > s_max) {
				// Scale and translation shrink by the same factor: s 10 with a maximum of 8 gives
				// f 0.8, so dx -500 becomes -400.
				float f = s_max / s;
				
				dx *= f;
				dy *= f;
				
				s = s_max;
				clip = true;
			}
			
			sw = s * w;
			sh = s * h;
			
			// If the scaled image is wider than the view, dx must lie in [ww - sw, 0] so the edges
			// cover the view; if narrower, in [0, ww - sw] so it stays inside. For ww 1000 and sw
			// 1600 the range is [-600, 0]. The same applies vertically.
			float dx_min = Math.min(ww - sw, 0.0f);
			float dx_max = Math.max(ww - sw, 0.0f);
			float dy_min = Math.min(hh - sh, 0.0f);
			float dy_max = Math.max(hh - sh, 0.0f);
			
			if (dx < dx_min) {
				dx = dx_min;
				clip = true;
			} else if (dx > dx_max) {
				dx = dx_max;
				clip = true;
			}
			
			if (dy < dy_min) {
				dy = dy_min;
				clip = true;
			} else if (dy > dy_max) {
				dy = dy_max;
				clip = true;
			}
			
			mv[Matrix.MSCALE_X] = s;
			mv[Matrix.MSCALE_Y] = s;
			mv[Matrix.MTRANS_X] = dx;
			mv[Matrix.MTRANS_Y] = dy;
			
			// CLIP with clamping shows the unclamped matrix and springs back to the clamped one.
			// SMOOTH animates without applying first. NONE applies the clamped values directly.
			if (interpolate >= INTERPOLATE_CLIP && clip) {
				m_inter_matrix.setValues(mv);
				m_image.setScaleType(ScaleType.MATRIX);
				m_image.setImageMatrix(matrix);
				
				startInterpolate(m_inter_matrix, now);
			} else if (interpolate >= INTERPOLATE_SMOOTH) {
				m_inter_matrix.setValues(mv);
				startInterpolate(m_inter_matrix, now);
			} else {
				matrix.setValues(mv);
				m_image.setScaleType(ScaleType.MATRIX);
				m_image.setImageMatrix(matrix);
			}
				
			return !clip;
		}
	}
	
	private void resetImage(boolean fit_center, boolean smooth)
	{
		// Running animations stop first so a pending tick cannot overwrite the reset.
		stopInterpolate(false);
		stopFling(false);

		if (smooth) {
			// Use m_matrix prevent re-allocate matrix object.
			setImageMatrix(resetImageMatrix(m_matrix, fit_center), INTERPOLATE_SMOOTH, true);
		} else {
			// Without animation the view's own scale type computes the matrix.
			m_image.setScaleType(fit_center ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
		}
	}

	private void moveImage(float dx, float dy, boolean now)
	{
		// Each step starts from the matrix actually on screen, after stopping any settle or fling.
		stopInterpolate(false);
		stopFling(false);
		
		m_matrix = getImageMatrix(m_matrix);
		m_matrix.postTranslate(dx, dy);
		setImageMatrix(m_matrix, INTERPOLATE_CLIP, now);
	}
	
	private void scaleImage(float ds, float mx, float my, boolean now)
	{
		stopInterpolate(false);
		stopFling(false);
		
		m_matrix = getImageMatrix(m_matrix);
		// Scales about the pinch midpoint so the point under the fingers stays put.
		m_matrix.postScale(ds, ds, mx, my);
		setImageMatrix(m_matrix, INTERPOLATE_CLIP, now);
	}
	
	private boolean flipImage(float dx, float dy)
	{
		boolean scrolled = false;
		float dt = 30.0f;
		
		// Swipes shorter than 30 px or more vertical than horizontal never turn the page.
		if (Math.abs(dx) < dt || Math.abs(dx) < Math.abs(dy))
			return false;
		
		if (!isFitCenter()) {
			Drawable bm = m_image.getDrawable();
			if (bm == null)
				return false;
			
			Matrix matrix = getImageMatrix(m_matrix);
			RectF rect = new RectF(0, 0, bm.getIntrinsicWidth(), bm.getIntrinsicHeight());
			matrix.mapRect(rect);
			
			// When zoomed, the page turns only if the image's trailing edge has come well into
			// view, and the swipe must then cover half the view width. For a 1000 px view, a left
			// swipe needs the right edge at or before 400 and dx below -500.
			if (!((dx < 0.0f && rect.right > m_image.getWidth() * 0.4f) || (dx > 0.0f && rect.left < m_image.getWidth() * 0.6f)))
				dt = m_image.getWidth() * 0.5f;
			else
				return false;
		}
			
		setSlideShow(false);
		
		// Finger moving right (positive dx) goes to the previous image, moving left to the next.
		if (dx > dt) {
			prevImage(R.anim.slide_right_out, R.anim.slide_right_in);
			scrolled = true;
		} else if (dx < -dt) {
			nextImage(R.anim.slide_left_out, R.anim.slide_left_in);
			scrolled = true;
		}
		
		return scrolled;
	}
	
	private void startInterpolate(Matrix next_matrix, boolean now)
	{
		stopFling(false);
		
		// Copies the target unless it already is m_inter_matrix, so callers may pass scratch
		// matrices.
		if (next_matrix != m_inter_matrix)
			m_inter_matrix = new Matrix(next_matrix);
		
		m_inter_start = System.currentTimeMillis();
		m_interpolating = true;

		// With now false the animation is only armed; onTouch starts ticking it when the last
		// finger lifts.
		if (now) {
			m_handler.sendEmptyMessage(OP_INTERPOLATE);
		}
	}
	
	private void stopInterpolate(boolean commit)
	{
		// Commits only a running animation, jumping to its target clamped with no further
		// animation.
		if (!m_interpolating)
			commit = false;
		
		m_interpolating = false;
		m_handler.removeMessages(OP_INTERPOLATE);
		
		if (commit) {
			setImageMatrix(m_inter_matrix, INTERPOLATE_NONE, false);
		}
	}
	
	private void startFling(float vx, float vy)
	{
		stopInterpolate(false);
		
		m_fling_start = System.currentTimeMillis();
		m_fling_time = m_fling_start;
		// The caller passes the distance travelled over DELAY_FLING ms at release speed, so
		// dividing yields pixels per millisecond.
		m_fling_x = vx / DELAY_FLING;
		m_fling_y = vy / DELAY_FLING;
		m_fling = true;
		
		m_handler.sendEmptyMessage(OP_FLING);
	}
	
	private void stopFling(boolean commit)
	{
		if (!m_fling)
			commit = false;
		
		m_fling = false;
		m_handler.removeMessages(OP_FLING);
		
		if (commit) {
			// Re-applies the matrix on screen with clamping when a fling ends by timeout.
			setImageMatrix(getImageMatrix(m_matrix), INTERPOLATE_NONE, false);
		}
	}
	
	private boolean onGestureFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		
		// A page flip takes priority. Otherwise, if no settle is running and either speed reaches
		// 30 px/s, an inertial pan starts: 2000 px/s becomes 1600 px over 800 ms.
		if (Math.abs(velocityX) > 10f && flipImage(dx, dy)) {
			return true;
		} else if (!m_interpolating && !(Math.abs(velocityX) < 30f && Math.abs(velocityY) < 30f)) {
			startFling(velocityX * DELAY_FLING / 1000.0f, velocityY * DELAY_FLING / 1000.0f);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// The gesture detector sees every event before the pinch handling below.
		m_gesture.onTouchEvent(event);
		
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if (m_fling)
				stopFling(false);
			
			// Records the pinch baseline when a second finger lands; spacing is floored at 10 px
			// to keep the ratio sane.
			if (event.getPointerCount() == 2) {
				m_base_mx = (event.getX(0) + event.getX(1)) * 0.5f;
				m_base_my = (event.getY(0) + event.getY(1)) * 0.5f;
				m_base_dist = Math.max(calcSpacing(event), 10.0f);
			}
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// When the last finger lifts, an armed but unticked settle animation starts.
			if (event.getPointerCount() == 1) {
				if (m_interpolating && !m_handler.hasMessages(OP_INTERPOLATE))
					m_handler.sendEmptyMessage(OP_INTERPOLATE);
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 2) {
				// Midpoint and spacing are averaged with the previous values, so each move applies
				// about half the change. With base spacing 200 and current 300, dist is 250 and
				// the scale factor 1.25.
				float mx = (m_base_mx * 0.5f) + (event.getX(0) + event.getX(1)) * 0.25f;
				float my = (m_base_my * 0.5f) + (event.getY(0) + event.getY(1)) * 0.25f;
				float dist = (m_base_dist + Math.max(calcSpacing(event), 10.0f)) * 0.5f;
				float fs = dist / m_base_dist;

				scaleImage(fs, mx, my, false);
				
				m_base_mx = mx;
				m_base_my = my;
				m_base_dist = dist;
			}
			break;
		}
		
		// Always consumes the event so later events of the gesture keep arriving.
		return true;
	}
	
	private static float calcSpacing(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		// Advances and reschedules itself; at the last image, or if the slide show was stopped, it
		// stops and shows the controls.
		case OP_SLIDE_SHOW:
			if (!m_slide_show
				|| !nextImage(R.anim.transition_out, R.anim.transition_in))
			{
				setSlideShow(false);
				setInfoVisible(true);
			} else
				m_handler.sendEmptyMessageDelayed(OP_SLIDE_SHOW, DELAY_SLIDE_SHOW);
			break;
		case OP_HIDE_AD:
			m_ad.hideAd();
			// Re-applies the current visibility so the info area can reappear once the ad is gone.
			setInfoVisible(isInfoVisible());
			break;
		case OP_CHANGE:
			Bitmap bm = (Bitmap)msg.obj;
			int anim = msg.arg1;
			
			// A null bitmap means download or decoding failed, so the default image is shown.
			if (bm != null)
				m_image.setImageBitmap(bm);
			else
				m_image.setImageResource(R.drawable.bg_default_image);
			
			resetImage(true, false);

			if (anim != 0) {
				Animation anim_obj = AnimationUtils.loadAnimation(this, anim);
				// Fill-after keeps the enter animation's final frame on the view.
				anim_obj.setFillEnabled(true);
				anim_obj.setFillAfter(true);
				m_image.startAnimation(anim_obj);
			}
			break;
		case OP_INTERPOLATE:
			// Elapsed fraction of 600 ms: 300 ms gives 0.5. The message reposts itself without
			// delay, ticking on every pass of the message loop until it commits.
			float pct = (float)(System.currentTimeMillis() - m_inter_start) / DELAY_INTERPOLATE;
			
			if (pct >= 1.0f) {
				stopInterpolate(true);
			} else {
				m_matrix = getImageMatrix(m_matrix);
				m_matrix = interpolateMatrix(m_matrix, m_inter_matrix, pct);
				m_image.setScaleType(ScaleType.MATRIX);
				m_image.setImageMatrix(m_matrix);
				
				m_handler.sendEmptyMessage(OP_INTERPOLATE);
			}
			break;
		case OP_FLING:
			long t_cur = System.currentTimeMillis();
			float fling_pct = (float)(t_cur - m_fling_start) / DELAY_FLING;
			// Speed decays linearly over the fling. At 400 ms in and 16 ms after the last step, vt
			// is 0.5 * 16 = 8, so 2 px/ms moves 16 px.
			float vt = (1.0f - fling_pct) * (t_cur - m_fling_time);
			float dx = m_fling_x * vt;
			float dy = m_fling_y * vt;
			
			// Updated even when the step is skipped, so moves under one pixel are dropped, not
			// accumulated.
			m_fling_time = t_cur;
			
			if (fling_pct >= 1.0) {
				stopFling(true);
			} else if (Math.abs(dx) > 1.0f || Math.abs(dy) > 1.0f) {
				m_matrix = getImageMatrix(m_matrix);
				m_matrix.postTranslate(dx, dy);
				// Stops as soon as the pan hits an edge and is clamped.
				if (!setImageMatrix(m_matrix, INTERPOLATE_NONE, false))
					stopFling(false);
				else
					m_handler.sendEmptyMessage(OP_FLING);
			} else {
				m_handler.sendEmptyMessage(OP_FLING);
			}
			break;
			
		default:
			return false;
		}
		
		return true;
	}
	
	private class LoadImageTask extends AsyncTask<Integer, Void, Void>
	{
		private int m_anim_out;
		private int m_anim_in;
		/**
		 * Time when the exit animation ends; it stays 0 without one, making the later delay
		 * negative so the image posts at once.
		 */
		private long m_delay;
		
		public LoadImageTask(int anim_out, int anim_in)
		{
			m_anim_out = anim_out;
			m_anim_in = anim_in;
		}
		
		@Override
		protected void onPreExecute()
		{
			if (m_anim_out != 0) {
				Animation anim = AnimationUtils.loadAnimation(VegaImagePlayActivity.this, m_anim_out);
				anim.setFillEnabled(true);
				anim.setFillAfter(true);
				
				m_delay = System.currentTimeMillis() + anim.getDuration();
				m_image.startAnimation(anim);
			}
		}
		
		@Override
		protected Void doInBackground(Integer... params)
		{
			for (int pos : params) {
				// Positions outside the list (index - 1 at the start, index + 1 or + 2 at the end)
				// are skipped.
				if (pos < 0 || pos >= m_list.length)
					continue;
				
				if (isCancelled())
					return null;
				
				// Cached bytes skip the download.
				if (m_list_data[pos] == null) {
					HttpURLConnection conn = null;
					try {
						String url = m_list[pos];
						
						if (url.startsWith("/")) {
							VegaServerConnection server = VegaSession.getInstance().getConnection();
							// Without a server connection the entry cannot be resolved and is left
							// unloaded.
							if (server != null) {
								VegaServerConnection.ImageInfo info = server.prepareImage(url);
								url = info.url;
								m_list[pos] = url;
							} else {
								url = null;
							}
						}
						
						if (url != null) {
							URL target = new URL(url);
							conn = (HttpURLConnection)target.openConnection();
							
							conn.setRequestMethod("GET");
							conn.connect();
							
							if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								byte[] chunk = new byte[8192];
								InputStream in = conn.getInputStream();
								
								// The read stops on cancel, and partial data is discarded by the
								// check below.
								while (!isCancelled()) {
									int read = in.read(chunk);
									if (read >= 0)
										out.write(chunk, 0, read);
									else
										break;
								}
									
								in.close();
								
								if (isCancelled())
									return null;

								m_list_data[pos] = out.toByteArray();
							}
						}
					} catch (Exception e) {
						Log.d("vega", "play.loadImage", e);
					} finally {
						// Released on every path, a failed read or a non-OK answer too.
						if (conn != null)
							conn.disconnect();
					}
				}
				
				// Only the entry currently selected is decoded and posted; the rest only fill the
				// cache.
				if (pos == m_index) {
					Bitmap bm = null;
					byte[] data = m_list_data[pos];
					if (data != null) {
						try {
							// Running out of memory while decoding falls back to the default
							// image.
							bm = BitmapFactory.decodeByteArray(data, 0, data.length);
						} catch (OutOfMemoryError e) {
							bm = null;
						}
					}
					
					long delay = m_delay - System.currentTimeMillis();
					Message msg = m_handler.obtainMessage(OP_CHANGE, m_anim_in, 0, bm);
					
					// Holds the new bitmap until the exit animation has finished.
					if (delay <= 0)
						m_handler.sendMessage(msg);
					else
						m_handler.sendMessageDelayed(msg, delay);
				}
			}
			
			return null;
		}
	}
}
