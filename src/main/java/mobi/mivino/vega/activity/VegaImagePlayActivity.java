package mobi.mivino.vega.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;
import android.support.v4.content.FileProvider;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.VegaLicense;
import mobi.mivino.vega.fragment.ErrorDialogFragment;
import mobi.mivino.vega.util.ActionMenu;
import mobi.mivino.vega.util.ActionMenuListener;
import mobi.mivino.vega.util.VegaStrings;
import mobi.mivino.vega.util.VegaSystemUI;

/**
 * The Class VegaImagePlayActivity.
 *
 */
public class VegaImagePlayActivity extends BaseActivity2 implements Handler.Callback, View.OnTouchListener, ActionMenuListener {

	/** The oldImageView. */
	ImageView oldImageView;

	/** The indexView. */
	private TextView titleView, indexView, sizeView;

	/** The image view. */
	ImageView imageView;

	/** The play button. */
	ImageButton playButton;

	/** The next button. */
	private ImageButton nextButton;

	/** The prev button. */
	private ImageButton prevButton;

	/** The seek bar. */
	private ProgressBar seekBar;

	/** The index. */
	int index;

	/** The paths. */
	String[] paths;

	/** The page cache. */
	byte[][] pageCache;

	/** The preload task. */
	private PreloadTask preloadTask;

	/** The ad. */
	private VegaLicense ad;

	/** The cached bitmap. */
	private WeakReference cachedBitmap;

	/** The slideshow running. */
	private boolean slideshowRunning, showFileName;

	/** The gesture detector. */
	private GestureDetector gestureDetector;

	/** The base matrix. */
	private Matrix baseMatrix = new Matrix();

	/** The display matrix. */
	private Matrix displayMatrix = new Matrix();

	/** The pinch center x. */
	private float pinchSpacing, pinchCenterX, pinchCenterY;

	/** Whether a zoom animation is pending or running. */
	boolean zooming;

	/** The zoom start time. */
	private long flingStartTime, lastFlingTime, zoomStartTime;

	/** The fling velocity y. */
	private float flingVelocityX, flingVelocityY;

	/** The handler. */
	Handler handler = new Handler(this);

	/** The flinging. */
	private boolean flinging;

	/** The decode temp buffer. */
	private byte[] decodeTempBuffer = new byte[65536];

	/**
	 * Zooms at the specific position of the image.
	 *
	 * @param zoom the zoom level.
	 * @param focusX the focused x.
	 * @param focusY the focused y.
	 * @param animate whether to animate the change of zoom.
	 */
	private void zoomAt(float zoom, float focusX, float focusY, boolean animate) {
		stopZoomAnimation(false);
		stopFlingAnimation(false);
		displayMatrix = resolveMatrix(displayMatrix);
		displayMatrix.postScale(zoom, zoom, focusX, focusY);
		applyMatrix(displayMatrix, 1, animate);
	}

	/**
	 * Interpolate matrix.
	 *
	 * @param dest the dest
	 * @param source the source
	 * @param ratio the ratio
	 * @return the matrix
	 */
	private Matrix interpolateMatrix(Matrix dest, Matrix source, float ratio) {
		float[] destValues = new float[9], sourceValues = new float[9];
		dest.getValues(destValues);
		source.getValues(sourceValues);
		float r0 = 1 - ratio;
		for (int i = 0; i < destValues.length; ++i) {
			destValues[i] = sourceValues[i] * ratio + destValues[i] * r0;
		}
		dest.setValues(destValues);
		return dest;
	}

	/**
	 * Pan the screen / preview image.
	 *
	 * @param x the delta on the x axis.
	 * @param y the delta on the y axis.
	 * @param animate whether to animate the change.
	 */
	private void panBy(float x, float y, boolean animate) {
		stopZoomAnimation(false);
		stopFlingAnimation(false);
		displayMatrix = resolveMatrix(displayMatrix);
		displayMatrix.postTranslate(x, y);
		applyMatrix(displayMatrix, 1, animate);
	}

	/**
	 * Resolve the matrix for the given matrix by mapping the scale type
	 * 
	 */
	private Matrix resolveMatrix(Matrix src) {
		Matrix dst;
		ScaleType type = imageView.getScaleType();
		if (type == ScaleType.FIT_CENTER) {
			dst = computeFitMatrix(src, true);
		} else if (type == ScaleType.CENTER_CROP) {
			dst = computeFitMatrix(src, false);
		} else {
			src.set(imageView.getImageMatrix());
			dst = src;
		}
		return dst;
	}

	/**
	 * Updates the index page.
	 *
	 * @param next the next page index.
	 * @param animOut the animation of the outgoing image.
	 * @param animIn the animation of the incoming image.
	 */
	private void switchToPage(int next, int animOut, int animIn) {
		if (preloadTask != null) {
			preloadTask.cancel(false);
			preloadTask = null;
		}
		index = next;
		// release cached images are not going to be shown immediately
		for (int i = 0; i < pageCache.length; ++i) {
			if (i < next - 2 || i > next + 2) {
				pageCache[i] = null;
			}
		}
		preloadTask = new PreloadTask(this, animOut, animIn);
		preloadTask.execute(next, next + 1, next - 1, next + 2);
		updatePageInfo(next, true);
	}

	/**
	 * Updates the page information.
	 *
	 * @param index the index.
	 * @param indexChanged whether the index has changed.
	 */
	private void updatePageInfo(int index, boolean indexChanged) {
		playButton.setImageResource(slideshowRunning ? R.drawable.ic_image_pause : R.drawable.ic_image_play);
		String name = Uri.decode(paths[index]);
		titleView.setText(VegaStrings.forFileName(name, showFileName));
		if (paths.length == 0) {
			indexView.setText("-");
			sizeView.setText("-");
			if (indexChanged && seekBar != null) {
				seekBar.setMax(0);
				seekBar.setProgress(0);
			}
		} else {
			indexView.setText(String.valueOf(index + 1));
			sizeView.setText(String.valueOf(paths.length));
			if (indexChanged && seekBar != null) {
				seekBar.setMax(paths.length - 1);
				seekBar.setProgress(this.index);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mobi.mivino.vega.util.ActionMenuListener#onActionSelected(mobi.mivino.vega.util.ActionMenu, java.lang.Object)
	 */
	@Override
	public void onActionSelected(ActionMenu menu, Object item) {
		switch ((Integer) item) {
		case 1:
			if (!VegaLicense.isLocked(this, R.string.menu_set_as_wallpaper))
				setAsWallpaper();
			break;
		case 2:
			if (!VegaLicense.isLocked(this, R.string.menu_save_to_gallery))
				saveToGallery();
			break;
		case 3:
			if (!VegaLicense.isLocked(this, R.string.menu_share_via))
				shareImage();
			break;
		}
	}

	/**
	 * Save to file.
	 *
	 * @param file the file
	 * @return true, if successful
	 */
	protected boolean saveToFile(File file) {
		boolean ok = false;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(getCurrentBytes());
			} finally {
				fos.close();
			}
			ok = true;
		} catch (Exception e) {
			Log.d("vega", "save to file", e);
			showExportError();
		}
		return ok;
	}

	/**
	 * Populate options menu.
	 *
	 * @param menu the menu
	 */
	private void populateMenu(ActionMenu menu) {
		menu.add(R.drawable.op_wallpaper, R.string.menu_set_as_wallpaper, 1);
		menu.add(R.drawable.op_save, R.string.menu_save_to_gallery, 2);
		menu.add(R.drawable.op_share_via, R.string.menu_share_via, 3);
	}

	/**
	 * Sets the slideshow.
	 *
	 * @param start whether to start slideshow.
	 */
	protected void setSlideshow(boolean start) {
		if (slideshowRunning != start) {
			slideshowRunning = start;
			if (slideshowRunning) {
				playButton.setImageResource(R.drawable.ic_image_pause);
				handler.sendEmptyMessageDelayed(1, 4000);
				imageView.setKeepScreenOn(true);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.slideshow_in);
				anim.setFillEnabled(true);
				anim.setFillAfter(true);
				imageView.startAnimation(anim);
				setControlsVisible(false);
			} else {
				playButton.setImageResource(R.drawable.ic_image_play);
				handler.removeMessages(1);
				imageView.setKeepScreenOn(false);
				imageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.transition_in));
			}
		}
	}

	/**
	 * Handle message.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		switch (msg.what) {
		case 1:
			if (slideshowRunning && showNextPage(R.anim.slideshow_out, R.anim.slideshow_in)) {
				handler.sendEmptyMessageDelayed(1, 4000);
			} else {
				setSlideshow(false);
				setControlsVisible(true);
			}
			break;
		case 2:
			ad.hideAd();
			setControlsVisible(isControlsVisible());
			break;
		case 3:
			Bitmap bitmap = (Bitmap) msg.obj;
			int animOut = msg.arg1, animIn = msg.arg2;
			Bitmap old = null;
			if (cachedBitmap != null) {
				old = (Bitmap) cachedBitmap.get();
			}
			cachedBitmap = new WeakReference(bitmap);
			// Display it
			if (old != null)
				oldImageView.setImageBitmap(old);
			else
				oldImageView.setImageDrawable(null);
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(R.drawable.bg_image_stub_large);
			applyFitMode(true, false);
			// Animate or just display
			oldImageView.setScaleType(ScaleType.FIT_CENTER);
			if (animOut != 0) {
				Animation anim = AnimationUtils.loadAnimation(this, animOut);
				anim.setAnimationListener(new AnimationEndListener(this, old));
				oldImageView.startAnimation(anim);
				oldImageView.setVisibility(View.VISIBLE);
			} else {
				oldImageView.setImageDrawable(null);
				oldImageView.setVisibility(View.INVISIBLE);
				if (old != null)
					old.recycle();
			}
			if (animIn != 0) {
				Animation anim = AnimationUtils.loadAnimation(this, animIn);
				anim.setFillEnabled(true);
				anim.setFillAfter(true);
				imageView.startAnimation(anim);
			}
			break;
		case 4:
			float time = System.currentTimeMillis() - zoomStartTime;
			float prog = time / 600;
			if (prog >= 1) {
				stopZoomAnimation(true);
			} else {
				displayMatrix = resolveMatrix(displayMatrix);
				displayMatrix = interpolateMatrix(displayMatrix, baseMatrix, prog);
				imageView.setScaleType(ScaleType.MATRIX);
				imageView.setImageMatrix(displayMatrix);
				handler.sendEmptyMessage(4);
			}
			break;
		case 5:
			long current = System.currentTimeMillis();
			float progress = (current - flingStartTime) / (float) 800;
			float decay = (1 - progress) * (current - lastFlingTime);
			float deltaX = flingVelocityX * decay;
			float deltaY = flingVelocityY * decay;
			lastFlingTime = current;
			if (progress >= 1) {
				stopFlingAnimation(true);
			} else if (Math.abs(deltaX) > 1 || Math.abs(deltaY) > 1) {
				displayMatrix = resolveMatrix(displayMatrix);
				displayMatrix.postTranslate(deltaX, deltaY);
				boolean needMore = applyMatrix(displayMatrix, 0, false);
				if (needMore) {
					handler.sendEmptyMessage(5);
				} else {
					stopFlingAnimation(false);
				}
			} else {
				handler.sendEmptyMessage(5);
			}
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	/**
	 * Computes the matrix that fits (or crops) the drawable into the imageView
	 * and centers it.
	 *
	 * @param dst the matrix to fill, or null to create one
	 * @param fit true to fit the whole image, false to fill the view
	 * @return the matrix
	 */
	private Matrix computeFitMatrix(Matrix dst, boolean fit) {
		Drawable d = imageView.getDrawable();
		if (d != null) {
			int viewWidth = imageView.getWidth(), viewHeight = imageView.getHeight();
			int imageWidth = d.getIntrinsicWidth(), imageHeight = d.getIntrinsicHeight();
			float zoomX = viewWidth / (float) imageWidth, zoomY = viewHeight / (float) imageHeight;
			float zoom = fit ? Math.min(zoomX, zoomY) : Math.max(zoomX, zoomY);
			if (dst == null)
				dst = new Matrix();
			dst.setScale(zoom, zoom);
			dst.postTranslate((viewWidth - imageWidth * zoom) / 2, (viewHeight - imageHeight * zoom) / 2);
		}
		return dst;
	}

	/**
	 * Disables the current animation and applies the last matrix if apply is 
	 * true.
	 *
	 * @param apply the apply
	 */
	private void stopZoomAnimation(boolean apply) {
		apply = !zooming ? false : apply;
		zooming = false;
		handler.removeMessages(4);
		if (apply) {
			// immediately apply the last matrix to imageView
			applyMatrix(baseMatrix, 0, false);
		}
	}

	/**
	 * Stop fling animation.
	 *
	 * @param apply the apply
	 */
	private void stopFlingAnimation(boolean apply) {
		apply = !flinging ? false : apply;
		flinging = false;
		handler.removeMessages(5);
		if (apply) {
			applyMatrix(resolveMatrix(displayMatrix), 0, false);
		}
	}

	/**
	 * Start a fling.
	 */
	private void startFling(float vx, float vy) {
		stopZoomAnimation(false);
		flingStartTime = lastFlingTime = System.currentTimeMillis();
		flingVelocityX = vx / 800;
		flingVelocityY = vy / 800;
		flinging = true;
		handler.sendEmptyMessage(5);
	}

	/**
	 * Gets the cached bitmap, or decodes it if it is no longer cached.
	 *
	 * @return the current bitmap.
	 */
	private Bitmap getCurrentBitmap() {
		Bitmap bitmap = null;
		if (cachedBitmap != null) {
			bitmap = (Bitmap) cachedBitmap.get();
		}
		if (bitmap == null) {
			bitmap = decodeBitmap(getCurrentBytes());
		}
		return bitmap;
	}

	/**
	 * Gets the current image's bytes.
	 *
	 * @return the current bytes.
	 */
	private byte[] getCurrentBytes() {
		return pageCache[index];
	}

	/**
	 * Gets the name of the current page.
	 *
	 * @return the current name.
	 */
	private String getCurrentName() {
		return VegaStrings.forFileName(Uri.decode(paths[index]), false);
	}

	/**
	 * Applies the matrix to the imageView, keeping zoom and translation within
	 * the allowed range.
	 *
	 * @param input the matrix to apply.
	 * @param mode 0 to apply directly, 1 to animate when the matrix has to be
	 * corrected, 2 to always animate.
	 * @param animate whether to start the animation at once.
	 * @return true if the matrix needed no correction.
	 */
	private boolean applyMatrix(Matrix input, int mode, boolean animate) {
		boolean fit;
		Drawable d = imageView.getDrawable();
		if (d == null) {
			imageView.setScaleType(ScaleType.FIT_CENTER);
			return false;
		}
		float[] vs = new float[9];
		input.getValues(vs);
		float zoom = vs[0];
		float tx = vs[2];
		float ty = vs[5];
		int viewWidth = imageView.getWidth(), viewHeight = imageView.getHeight();
		int imageWidth = d.getIntrinsicWidth(), imageHeight = d.getIntrinsicHeight();
		float zoomX = viewWidth / (float) imageWidth, zoomY = viewHeight / (float) imageHeight;
		float minZoom = Math.min(zoomX, zoomY);
		float maxZoom = Math.max(8f, 3 * Math.max(zoomX, zoomY));
		if (zoom <= (minZoom + 0.0001)) {
			if (mode >= 1 && zoom < (minZoom - 0.0001)) {
				imageView.setScaleType(ScaleType.MATRIX);
				imageView.setImageMatrix(input);
				animateMatrixTo(computeFitMatrix(baseMatrix, true), animate);
				fit = false;
			} else {
				if (mode >= 2) {
					displayMatrix = resolveMatrix(displayMatrix);
					input.getValues(vs);
					if (vs[0] >= minZoom + 0.0001) {
						animateMatrixTo(computeFitMatrix(baseMatrix, true), animate);
						return true;
					}
				}
				imageView.setScaleType(ScaleType.FIT_CENTER);
				fit = true;
			}
		} else {
			boolean shouldAnimate = false;
			if (zoom > maxZoom) {
				float ratio = maxZoom / zoom;
				zoom = maxZoom;
				tx *= ratio;
				ty *= ratio;
				shouldAnimate = true;
			}
			float rw = imageWidth * zoom, rh = imageHeight * zoom;
			// All values are in positive coordination system
			float minX = Math.min(viewWidth - rw, 0);
			float minY = Math.min(viewHeight - rh, 0);
			float maxX = Math.max(viewWidth - rw, 0);
			float maxY = Math.max(viewHeight - rh, 0);
			if (tx < minX) {
				shouldAnimate = true;
				tx = minX;
			} else if (tx > maxX) {
				shouldAnimate = true;
				tx = maxX;
			}
			if (ty < minY) {
				shouldAnimate = true;
				ty = minY;
			} else if (ty > maxY) {
				shouldAnimate = true;
				ty = maxY;
			}
			vs[0] = vs[4] = zoom;
			vs[2] = tx;
			vs[5] = ty;
			if (mode >= 1 && shouldAnimate) {
				baseMatrix.setValues(vs);
				imageView.setScaleType(ScaleType.MATRIX);
				imageView.setImageMatrix(input);
				animateMatrixTo(baseMatrix, animate);
			} else if (mode >= 2) {
				baseMatrix.setValues(vs);
				animateMatrixTo(baseMatrix, animate);
			} else {
				input.setValues(vs);
				imageView.setScaleType(ScaleType.MATRIX);
				imageView.setImageMatrix(input);
			}
			fit = !shouldAnimate;
		}
		return fit;
	}

	/**
	 * Animate matrix to the desired target.
	 *
	 * @param target the target.
	 * @param animate whether to animate the change.
	 */
	private void animateMatrixTo(Matrix target, boolean animate) {
		stopFlingAnimation(false);
		if (target != baseMatrix)
			baseMatrix = new Matrix(target);
		zoomStartTime = System.currentTimeMillis();
		zooming = true;
		if (animate) {
			handler.sendEmptyMessage(4);
		}
	}

	/**
	 * Decode bitmap from bytes.
	 *
	 * @param bs the bytes.
	 * @return the decoded bitmap.
	 */
	private Bitmap decodeBitmap(byte[] bs) {
		Bitmap bitmap = null;
		if (bs != null) {
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				opt.inTempStorage = decodeTempBuffer;
				bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.length, opt);
			} catch (OutOfMemoryError error) {
			}
		}
		return bitmap;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("index", index);
		outState.putStringArray("list", paths);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The slide show's and animations' messages would otherwise outlive the screen.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (pageCache != null) {
			for (int i = 0; i < pageCache.length; ++i) {
				if (i < index - 1 || i > index + 1) {
					pageCache[i] = null;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyFitMode(true, false);
	}

	/**
	 * Applies fit mode.
	 *
	 * @param fit the fit
	 * @param animate the animate
	 */
	private void applyFitMode(boolean fit, boolean animate) {
		stopZoomAnimation(false);
		stopFlingAnimation(false);
		if (animate) {
			applyMatrix(computeFitMatrix(displayMatrix, fit), 2, true);
		} else {
			imageView.setScaleType(fit ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
		}
	}

	/**
	 * Toggle slideshow.
	 */
	protected void toggleSlideshow() {
		setSlideshow(!slideshowRunning);
	}

	/**
	 * Toggle controls.
	 */
	protected void toggleControls() {
		setControlsVisible(!isControlsVisible());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Checks if is controls visible.
	 *
	 * @return true, if is controls visible
	 */
	final boolean isControlsVisible() {
		View view = findViewById(R.id.area_control);
		return view.getVisibility() == View.VISIBLE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			getWindow().setFormat(PixelFormat.RGBA_8888);
		}
		super.onCreate(savedInstanceState);
		VegaSystemUI.setFullScreen(getWindow(), true);
		setContentView(R.layout.view_image_play);
		boolean slideshow = false;
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			String path = intent.getStringExtra("path");
			String url = intent.getStringExtra("url");
			slideshow = intent.getBooleanExtra("slideshow", false);
			paths = intent.getStringArrayExtra("list");
			if (paths == null || paths.length == 0) {
				url = (url != null ? url : path);
				paths = new String[] { url };
				index = 0;
			} else {
				List<String> pathList = Arrays.asList(paths);
				index = -1;
				if (path != null)
					index = pathList.indexOf(path);
				if (index < 0 && url != null) {
					index = pathList.indexOf(url);
				}
				if (index < 0)
					index = 0;
			}
		} else {
			index = savedInstanceState.getInt("index");
			paths = savedInstanceState.getStringArray("list");
		}
		oldImageView = (ImageView) findViewById(R.id.image_old);
		imageView = (ImageView) findViewById(R.id.image);
		imageView.setOnTouchListener(this);
		titleView = (TextView) findViewById(R.id.text_title);
		indexView = (TextView) findViewById(R.id.text_index);
		sizeView = (TextView) findViewById(R.id.text_size);
		pageCache = new byte[paths.length][];
		playButton = (ImageButton) findViewById(R.id.btn_play);
		playButton.setOnClickListener(new PlayClickListener2(this));
		nextButton = (ImageButton) findViewById(R.id.btn_next);
		if (nextButton != null) {
			nextButton.setOnClickListener(new NextClickListener2(this));
		}
		prevButton = (ImageButton) findViewById(R.id.btn_prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(new PrevClickListener(this));
		}
		ImageButton exportButton = (ImageButton) findViewById(R.id.btn_export);
		if (exportButton != null) {
			exportButton.setOnClickListener(new ExportClickListener(this));
		}
		ImageButton closeButton = (ImageButton) findViewById(R.id.btn_close);
		if (closeButton != null) {
			closeButton.setOnClickListener(new CloseClickListener2(this));
		}
		seekBar = (ProgressBar) findViewById(R.id.bar_seek);
		if (seekBar instanceof SeekBar) {
			((SeekBar) seekBar).setOnSeekBarChangeListener(new SeekBarListener(this));
		}
		showFileName = VegaSession.getPrefs(this).getBoolean("full_file_name", false);

		ad = VegaLicense.create(this);
		ad.setAdKeywords("image");
		if (ad.hasAd()) {
			handler.sendEmptyMessageDelayed(2, 20000);
		}
		setControlsVisible(false);
		switchToPage(index, 0, R.anim.transition_in);
		if (slideshow)
			setSlideshow(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
			playButton.setPressed(true);
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			if (nextButton != null)
				nextButton.setPressed(true);
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			if (prevButton != null)
				prevButton.setPressed(true);
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			setSlideshow(true);
			playButton.setPressed(false);
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
			setSlideshow(false);
			playButton.setPressed(false);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			toggleSlideshow();
			playButton.setPressed(false);
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			showNextSlide();
			if (nextButton != null)
				nextButton.setPressed(false);
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			showPreviousSlide();
			if (prevButton != null)
				prevButton.setPressed(false);
			break;
		case KeyEvent.KEYCODE_PROG_YELLOW:
		case KeyEvent.KEYCODE_PROG_BLUE:
			toggleControls();
			break;
		default:
			ret = super.onKeyUp(keyCode, event);
			break;
		}
		return ret;
	}

	/**
	 * Show next slide.
	 */
	protected void showNextSlide() {
		if (!showNextPage(R.anim.slide_left_out, R.anim.slide_left_in)) {
			setControlsVisible(true);
		}
	}

	/**
	 * Show previous slide.
	 */
	protected void showPreviousSlide() {
		if (!showPreviousPage(R.anim.slide_right_out, R.anim.slide_right_in)) {
			setControlsVisible(true);
		}
	}

	/**
	 * Show previous page.
	 * 
	 * @param animOut the animation of the outgoing image
	 * @param animIn the animation of the incoming image
	 */
	private boolean showPreviousPage(int animOut, int animIn) {
		boolean moved = false;
		if (index > 0) {
			switchToPage(index - 1, animOut, animIn);
			moved = true;
		}
		return moved;
	}

	/**
	 * Show next page.
	 *
	 * @param animOut the animation of the outgoing image
	 * @param animIn the animation of the incoming image
	 */
	private boolean showNextPage(int animOut, int animIn) {
		boolean moved = false;
		if (index + 1 < paths.length) {
			switchToPage(index + 1, animOut, animIn);
			moved = true;
		}
		return moved;
	}

	/**
	 * Sets the controls visible.
	 *
	 * @param visible the visible
	 */
	private void setControlsVisible(boolean visible) {
		View infoBar = findViewById(R.id.area_info);
		View ctrlBar = findViewById(R.id.area_control);
		if (visible) {
			infoBar.setVisibility(ad.isAdShown() ? View.GONE : View.VISIBLE);
			ctrlBar.setVisibility(View.VISIBLE);
		} else {
			infoBar.setVisibility(View.GONE);
			ctrlBar.setVisibility(View.GONE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			VegaSystemUI.setVisible(getWindow().getDecorView(), visible);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(this, new GestureListener2(this));
		}
		gestureDetector.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if (flinging) {
				stopFlingAnimation(false);
			}
			if (event.getPointerCount() == 2) {
				pinchCenterX = 0.5f * (event.getX(0) + event.getX(1));
				pinchCenterY = 0.5f * (event.getY(0) + event.getY(1));
				pinchSpacing = Math.max(pointerDistance(event), 10f);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 2) {
				float halfX = 0.25f * (event.getX(0) + event.getX(1));
				float halfY = 0.25f * (event.getY(0) + event.getY(1));
				float centerX = halfX + 0.5f * pinchCenterX;
				float centerY = halfY + 0.5f * pinchCenterY;
				float spacing = 0.5f * (Math.max(pointerDistance(event), 10f) + pinchSpacing);
				float zoom = spacing / pinchSpacing;
				zoomAt(zoom, centerX, centerY, false);
				pinchCenterX = centerX;
				pinchCenterY = centerY;
				pinchSpacing = spacing;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (event.getPointerCount() == 1 && zooming) {
				if (!handler.hasMessages(4))
					handler.sendEmptyMessage(4);
			}
			break;
		}
		return true;
	}

	/**
	 * Save the current image to the gallery or show an error dialog if it failed.
	 */
	protected void saveToGallery() {
		String title = getString(R.string.app_name);
		String name = getCurrentName();
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, name);
		values.put(Images.Media.DISPLAY_NAME, name);
		values.put(Images.Media.DESCRIPTION, "");
		values.put(Images.Media.DATE_TAKEN, now);
		values.put(Images.Media.DATE_ADDED, now);
		values.put(Images.Media.DATE_MODIFIED, now);
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.ImageColumns.BUCKET_ID, title.hashCode());
		values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, title);
		try {
			ContentResolver resolver = getApplicationContext().getContentResolver();
			Uri imageUri = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			try {
				OutputStream out = resolver.openOutputStream(imageUri);
				try {
					out.write(getCurrentBytes());
				} finally {
					out.close();
				}
				long id = ContentUris.parseId(imageUri);
				Thumbnails.getThumbnail(resolver, id, Thumbnails.MINI_KIND, null);
			} catch (Exception e) {
				if (imageUri != null) {
					// Don't leave an orphan entry in the MediaStore
					resolver.delete(imageUri, null, null);
				}
				throw e;
			}
		} catch (Exception e) {
			Log.d("vega", "save to gallery", e);
			showExportError();
		}

	}

	/**
	 * Set the wallpaper to the current bitmap.
	 */
	protected void setAsWallpaper() {
		try {
			setWallpaper(getCurrentBitmap());
		} catch (Exception e) {
			Log.d("vega", "set as wallpaper", e);
			showExportError();
		}
	}

	/**
	 * Gets the distance between two pointers.
	 *
	 * @param event the event
	 * @return the distance
	 */
	private static float pointerDistance(MotionEvent event) {
		float distX = event.getX(0) - event.getX(1);
		float distY = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(distX * distX + distY * distY);
	}

	/**
	 * Handles scroll, tap and fling gestures on the image.
	 */
	static class GestureListener2 extends SimpleOnGestureListener {

		private final VegaImagePlayActivity that;

		/** Whether this touch has already gone to another image. */
		private boolean swiped;

		public GestureListener2(VegaImagePlayActivity that) {
			this.that = that;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			swiped = false;
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.GestureDetector.SimpleOnGestureListener#onScroll(android.view
		 * .MotionEvent, android.view.MotionEvent, float, float)
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The distance runs against the finger, the opposite of a fling's velocity.
			if (swiped || that.handleSwipe(-distanceX, -distanceY))
				return swiped = true;
			that.panBy(-distanceX, -distanceY, false);
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.GestureDetector.SimpleOnGestureListener#onSingleTapUp(android
		 * .view.MotionEvent)
		 */
		public boolean onSingleTapUp(MotionEvent e) {
			if (that.slideshowRunning) // stop slideshow first
				that.setSlideshow(false);
			that.setControlsVisible(!that.isControlsVisible());
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.GestureDetector.SimpleOnGestureListener#onFling(android.view.
		 * MotionEvent, android.view.MotionEvent, float, float)
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (swiped || Math.hypot(velocityX, velocityY) > 100 && that.handleSwipe(velocityX, velocityY))
				return true;

			that.startFling(velocityX, velocityY);
			return false;
		}
	}

	/**
	 * Opens the export menu (wallpaper, gallery, share) at the export button.
	 */
	static class ExportClickListener implements View.OnClickListener {

		private final VegaImagePlayActivity that;

		public ExportClickListener(VegaImagePlayActivity that) {
			this.that = that;
		}

		@Override
		public void onClick(View view) {
			ActionMenu menu = new ActionMenu(that);
			menu.setListener(that);
			that.populateMenu(menu);
			menu.show(view);
		}
	}

	/**
	 * The seek bar stops the slide show while dragged, shows the picked image's place, and goes
	 * to that image when let go.
	 */
	static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

		private final VegaImagePlayActivity that;

		public SeekBarListener(VegaImagePlayActivity that) {
			this.that = that;
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			that.playButton.setEnabled(false);
			that.setSlideshow(false);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			if (fromUser)
				that.updatePageInfo(progress, false);
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			that.playButton.setEnabled(true);
			that.switchToPage(bar.getProgress(), R.anim.slide_top_out, R.anim.slide_top_in);
		}
	}

	/**
	 * Checks if is matrix is fit.
	 *
	 * @return true, if is matrix fitted
	 */
	final boolean isMatrixFitted() {
		boolean fitted = false;
		ScaleType type = imageView.getScaleType();
		if (type == ScaleType.FIT_CENTER) {
			fitted = true;
		} else if (type == ScaleType.MATRIX) {
			Drawable d = imageView.getDrawable();
			if (d != null) {
				RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				displayMatrix.mapRect(r);
				float dx, dy, dw, dh;
				dx = r.centerX() - imageView.getWidth() / 2;
				dy = r.centerY() - imageView.getHeight() / 2;
				dw = r.width() - imageView.getWidth();
				dh = r.height() - imageView.getHeight();
				if ((Math.abs(dx) < 5 && Math.abs(dy) < 5)
						&& ((Math.abs(dw) < 1 && dh < 1) || (dw < 1 && Math.abs(dh) < 1)))
					fitted = true;
			}
		}
		return fitted;
	}

	/**
	 * Handle swipe.
	 *
	 * @param dx the dx
	 * @param dy the dy
	 * @return true, if successful
	 */
	private boolean handleSwipe(float dx, float dy) {
		if ((Math.abs(dx) < 30) || Math.abs(dx) < Math.abs(dy)) {
			return false;
		}
		float threshold = 30;
		if (!isMatrixFitted()) {
			Drawable d = imageView.getDrawable();
			if (d == null) {
				return false;
			} else {
				Matrix m = resolveMatrix(displayMatrix);
				RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				m.mapRect(r);
				if (dx < 0 && (r.right > imageView.getWidth() * 0.4f)) {
					return false;
				} else if (dx > 0 && (r.left < imageView.getWidth() * 0.6f)) {
					return false;
				} else {
					threshold = imageView.getWidth() * 0.5f;
				}
			}
		}
		setSlideshow(false);
		if (dx > threshold) {
			// slide to the previous image
			showPreviousSlide();
			return true;
		} else if (dx < -threshold) {
			// slide to the next image
			showNextSlide();
			return true;
		}
		return false;
	}

	/**
	 * Show a generic export error.
	 */
	protected void showExportError() {
		ErrorDialogFragment.newInstance(R.string.title_export_fail, R.string.msg_export_image_fail).show(
				getSupportFragmentManager(), "export-fail");
	}

	/**
	 * Share the image to other applications.
	 */
	protected void shareImage() {
		File file = new File(getCacheDir(), "picture.jpg");
		if (!saveToFile(file)) {
			// saving failed; the error has already been logged and reported
		} else {
			// The private file goes out as a content URI that only the chosen application may read.
			Intent action = new Intent(Intent.ACTION_SEND);
			action.setType("image/jpeg");
			action.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "mobi.mivino.vega.share", file));
			action.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(action, getString(R.string.title_share_image_via)));
		}
	}
}
