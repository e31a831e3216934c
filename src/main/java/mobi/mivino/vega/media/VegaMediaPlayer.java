/*
 * Plays media through a native codec library that is loaded once per process, behind the
 * MediaPlayer API. The constructor picks a decode mode from the options and the CPU features, and
 * gets an integer native context from jniInit; nearly every later call passes that context to a
 * jni method, and zero marks a released player. Native code reports back through two static
 * callbacks. _postEvent queues events to a handler on the constructing thread, or on the main
 * looper, for dispatch to listeners. _postAudio writes decoded PCM into an AudioTrack that is
 * built on the first start. The expected order is setDataSource, then prepare or prepareAsync,
 * then start, while stop, reset and release tear down audio, wake and screen state.
 */
package mobi.mivino.vega.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.AndroidException;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;

import mobi.mivino.vega.util.VegaUtil;

/**
 * MediaPlayer implementation backed by a native codec library.
 */

public class VegaMediaPlayer extends MediaPlayer {
	/**
	 * Event codes received as the what argument of _postEvent and dispatched by
	 * EventHandler.handleMessage.
	 */
	private static final int MEDIA_PREPARED = 1;
	private static final int MEDIA_PLAYBACK_COMPLETE = 2;
	private static final int MEDIA_BUFFERING_UPDATE = 3;
	private static final int MEDIA_SEEK_COMPLETE = 4;
	private static final int MEDIA_SET_VIDEO_SIZE = 5;

	private static final int MEDIA_ERROR = 100;
	private static final int MEDIA_INFO = 200;

	/**
	 * Decode mode ids passed to jniInit; the constructor picks exactly one.
	 */
	private static final int DECODE_HW = 0;
	private static final int DECODE_SW = 1;
	private static final int DECODE_SW_SCALE = 2;
	private static final int DECODE_SW_SCALE_TWO_PASS = 3;

	private static final String TAG = "vega-media";
	private static final int LOG_LEVEL = 4;

	/**
	 * _lib_codec records that a load was attempted, _codec_supported records whether it succeeded,
	 * and _hw_compatible is cleared by one specific playback error.
	 */
	private static boolean _lib_codec = false;
	private static boolean _codec_supported = true;
	private static boolean _hw_compatible = true;

	private boolean m_use_hw;
	private boolean m_use_scale;

	private EventHandler m_handler;
	private Surface m_surface;
	private SurfaceHolder m_holder;
	private AudioTrack m_audio;

	private PowerManager.WakeLock m_lock;
	private boolean m_stay_awake;
	private boolean m_stay_screen_on;
	private boolean m_looping;

	/**
	 * Native handle from jniInit; release sets it to zero, and most methods check it before
	 * calling native code.
	 */
	private int m_context;
	private boolean m_started;
	private boolean m_paused;
	/**
	 * Sized to the AudioTrack buffer and handed to jniStart; it stays null when the stream has no
	 * usable audio parameters.
	 */
	private byte[] m_audio_buffer;
	/**
	 * Volumes are kept so that initAudio can apply them to a track created after setVolume was
	 * called.
	 */
	private float m_audio_left;
	private float m_audio_right;
	private int m_audio_type;

	static {
		loadCodecLibrary();
	}

	private static synchronized boolean loadCodecLibrary() {
		if (!_lib_codec && _codec_supported) {
			// The flag is set before trying, so a failed load is never retried; later calls just
			// return the false result.
			_lib_codec = true;
			try {
				String suffix = "";
				// On NEON devices both libraries load with the suffix, as "av-neon" and
				// "vega-media-neon".
				if (VegaUtil.hasArmNeon()) {
					suffix = "-neon";
				}

				System.loadLibrary("av" + suffix);
				System.loadLibrary("vega-media" + suffix);
				jniSetLogLevel(LOG_LEVEL);
				_codec_supported = true;
			} catch (Throwable e) {
				Log.i(TAG, "skip vega-media - not supported");
				_codec_supported = false;
			}
		}
		return _codec_supported;
	}

	/**
	 * Query hardware decode-ability. Default value is true, and will be set
	 * to false if decoder fail during playback.
	 * 
	 * @return true if hardware decode may be supported.
	 */
	public static synchronized boolean isHardwareSupported() {
		// Both the process-wide flag and the native check for this SDK level must agree.
		return _hw_compatible
				&& jniHasHardwareAcceleration(Build.VERSION.SDK_INT);
	}

	/**
	 * Check library support to native codec.
	 * 
	 * @return true if the native codec library was loaded.
	 */
	public static synchronized boolean isSupported() {
		return _codec_supported;
	}

	/**
	 * Create media player with options:
	 * <ul>
	 * <li>acceleration: hardware decode support</li>
	 * <li>frame-width: decoded video frame width</li>
	 * <li>frame-height: decoded video frame height</li>
	 * </ul>
	 * 
	 * @param options
	 *            media player options.
	 * @throws AndroidException
	 *             if not supported
	 */
	public VegaMediaPlayer(Bundle options) throws AndroidException {
		if (!_codec_supported) {
			throw new AndroidException("not supported");
		}

		// Events are delivered on the constructing thread's looper, or the main looper as a
		// fallback; with no handler, _postEvent drops events.
		Looper looper = Looper.myLooper();
		if (looper != null) {
			m_handler = new EventHandler(looper);
		} else {
			looper = Looper.getMainLooper();
			if (looper != null) {
				m_handler = new EventHandler(looper);
			} else {
				m_handler = null;
			}
		}

		int sws_w, sws_h;
		sws_w = options.getInt("frame-width", 0);
		sws_h = options.getInt("frame-height", 0);
		m_use_hw = options.getBoolean("acceleration", false);
		// Scaling needs software decode and both sizes positive; for example, acceleration false
		// with 320x240 enables scaling, while acceleration true ignores the sizes for mode
		// selection.
		m_use_scale = !m_use_hw && sws_w > 0 && sws_h > 0;

		/* init decoder mode */
		int mode = DECODE_SW;
		if (m_use_hw) {
			mode = DECODE_HW;
		} else {
			if (m_use_scale) {
				/*
				 * use software with scale and two passes when cpu-core>1 and
				 * arm-v7 without neon
				 */
				if (VegaUtil.getCpuCount() > 1 && VegaUtil.hasArmV7()
						&& !VegaUtil.hasArmNeon()) {
					// For example, a two-core ARMv7 device without NEON gets mode 3; a NEON device
					// gets mode 2.
					mode = DECODE_SW_SCALE_TWO_PASS;
				} else {
					mode = DECODE_SW_SCALE;
				}
			}
		}

		// A weak reference lets the native side call back without keeping this player reachable,
		// so finalize can still run.
		m_context = jniInit(new WeakReference<VegaMediaPlayer>(this),
				Build.VERSION.SDK_INT, mode, sws_w, sws_h);
		m_audio_left = 1.f;
		m_audio_right = 1.f;
		m_audio_type = AudioManager.STREAM_MUSIC;
	}

	private void initSurface() {
		if (m_holder != null) {
			// The surface is read from the holder at start time, so setDisplay must come before
			// the first start.
			m_surface = m_holder.getSurface();
		} else {
			m_surface = null;
		}
	}

	private void initAudio() {
		if (m_audio == null) {
			int sr, c, b;
			sr = jniAudioSampleRate(m_context);
			c = jniAudioChannels(m_context);
			b = jniAudioBufferSize(m_context);

			// If any of the three values is zero, no track is created and jniStart receives a null
			// audio buffer.
			if (sr != 0 && c != 0 && b != 0) {
				int fmt = AudioFormat.ENCODING_PCM_16BIT;
				// Two channels map to stereo; any other count is treated as mono.
				int cfg = (c == 2) ? AudioFormat.CHANNEL_OUT_STEREO
						: AudioFormat.CHANNEL_OUT_MONO;
				// Keeps at least the platform minimum; for example, a native size of 4096 with a
				// minimum of 8820 gives 8820.
				b = Math.max(b, AudioTrack.getMinBufferSize(sr, cfg, fmt));

				m_audio = new AudioTrack(m_audio_type, sr, cfg,
						AudioFormat.ENCODING_PCM_16BIT, b,
						AudioTrack.MODE_STREAM);
				// Stored volumes are scaled by the AudioTrack maximum.
				m_audio.setStereoVolume(m_audio_left
						* AudioTrack.getMaxVolume(), m_audio_right
						* AudioTrack.getMaxVolume());

				m_audio_buffer = new byte[b];
			}
		}
	}

	private void releaseAudio() {
		// Does nothing when no track exists, so stop, reset and a null audio callback can all call
		// it.
		if (m_audio != null) {
			m_audio.stop();
			m_audio.release();
			m_audio = null;
			m_audio_buffer = null;
		}
	}

	@Override
	protected void finalize() {
		jniRelease(m_context);
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		m_holder = sh;
		// Refreshes keep-screen-on for the new holder without changing the wake lock.
		stayAwake(-1);
	}

	@Override
	public void setAudioStreamType(int streamtype) {
		m_audio_type = streamtype;
	}

	@Override
	public void setDataSource(Context context, Uri uri)
			throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException {
		String scheme = uri.getScheme();
		// A null or file scheme passes only the path; a httplive URI becomes the same URI with
		// scheme http; any other scheme passes the whole string.
		if (scheme == null || scheme.equals("file")) {
			setDataSource(uri.getPath());
			return;
		} else if (scheme.equals("httplive")) {
			setDataSource(uri.buildUpon().scheme("http").build().toString());
			return;
		}

		setDataSource(uri.toString());
	}

	@Override
	public synchronized void setDataSource(String path) throws IOException,
			IllegalArgumentException, IllegalStateException {
		// A zero context means the player was released.
		if (m_context == 0) {
			throw new IllegalStateException();
		}

		if (!jniSetUrl(m_context, path)) {
			throw new IOException();
		}
	}

	@Override
	public synchronized void prepare() throws IOException,
			IllegalStateException {
		if (m_context == 0) {
			throw new IllegalStateException();
		}

		if (!jniPrepare(m_context, true)) {
			throw new IOException();
		}
	}

	@Override
	public synchronized void prepareAsync() throws IllegalStateException {
		if (m_context == 0) {
			throw new IllegalStateException();
		}

		// The asynchronous prepare ignores the native boolean result.
		jniPrepare(m_context, false);
	}

	@Override
	public synchronized void start() throws IllegalStateException {
		if (m_context == 0) {
			throw new IllegalStateException();
		}

		stayAwake(1);
		// m_paused is cleared first so that _postAudio resumes calling play on the track.
		m_paused = false;

		// The first start after construction, stop or reset builds the surface and audio and calls
		// jniStart; later starts resume with jniPlay.
		if (!m_started) {
			initSurface();
			initAudio();

			jniStart(m_context, m_surface, m_audio_buffer);
			m_started = true;
		} else {
			jniPlay(m_context);
		}
	}

	@Override
	public synchronized void stop() throws IllegalStateException {
		stayAwake(0);

		// No context check is made here; clearing m_started makes the next start rebuild surface
		// and audio.
		jniStop(m_context);
		releaseAudio();
		m_started = false;
	}

	@Override
	public synchronized void pause() throws IllegalStateException {
		if (m_context == 0) {
			throw new IllegalStateException();
		}

		stayAwake(0);

		// Pauses the track now, and m_paused keeps _postAudio from restarting it on new writes.
		if (m_audio != null) {
			m_audio.pause();
		}

		jniPause(m_context);
		m_paused = true;
	}

	@Override
	public void setWakeMode(Context context, int mode) {
		boolean isHeld = false;

		// If the old lock was held, it is released and the new lock is acquired, so wake state
		// carries over a mode change.
		if (m_lock != null) {
			if (m_lock.isHeld()) {
				isHeld = true;
				m_lock.release();
			}
			m_lock = null;
		}

		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		m_lock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE,
				getClass().getName());
		// Not reference counted, so one release undoes any number of acquires made by stayAwake.
		m_lock.setReferenceCounted(false);

		if (isHeld) {
			m_lock.acquire();
		}
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		// Refreshes the screen state only when the flag actually changes.
		if (m_stay_screen_on != screenOn) {
			m_stay_screen_on = screenOn;
			stayAwake(-1);
		}
	}

	/* awake: 1 to hold, 0 to drop, negative to only refresh the screen state */
	private void stayAwake(int awake) {
		if (awake >= 0) {
			// Any non-negative value updates the play state and brings the wake lock into line
			// with it.
			m_stay_awake = awake != 0;

			if (m_lock != null) {
				if (m_stay_awake && !m_lock.isHeld()) {
					m_lock.acquire();
				} else if (!m_stay_awake && m_lock.isHeld()) {
					m_lock.release();
				}
			}
		}

		if (m_holder != null) {
			// The screen is kept on only while both screen-on is requested and playback is holding
			// awake.
			m_holder.setKeepScreenOn(m_stay_screen_on && m_stay_awake);
		}
	}

	@Override
	public synchronized void release() {
		super.release();

		// Resets first, then frees the native context and zeroes it, so later calls throw or
		// return defaults.
		reset();

		jniRelease(m_context);
		m_context = 0;
	}

	@Override
	public synchronized void reset() {
		stayAwake(0);

		jniReset(m_context);
		releaseAudio();

		// Clears m_started so the next start calls jniStart again with a fresh surface.
		m_holder = null;
		m_surface = null;
		m_started = false;

		// Drops queued events so listeners get nothing left over from the previous playback.
		m_handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		m_audio_left = leftVolume;
		m_audio_right = rightVolume;

		// Applied immediately only if a track exists; otherwise initAudio uses the stored values.
		if (m_audio != null) {
			m_audio.setStereoVolume(leftVolume * AudioTrack.getMaxVolume(),
					rightVolume * AudioTrack.getMaxVolume());
		}
	}

	@Override
	public boolean isLooping() {
		return m_looping;
	}

	@Override
	public void setLooping(boolean looping) {
		// Read only when a playback-complete event is handled.
		m_looping = looping;
	}

	@Override
	public int getVideoWidth() {
		// Returns zero once released instead of calling native code with a zero handle.
		return (m_context == 0) ? 0 : jniVideoWidth(m_context);
	}

	@Override
	public int getVideoHeight() {
		return (m_context == 0) ? 0 : jniVideoHeight(m_context);
	}

	/* Getter methods */
	@Override
	public boolean isPlaying() {
		return (m_context == 0) ? false : jniIsPlaying(m_context);
	}

	@Override
	public synchronized void seekTo(int msec) throws IllegalStateException {
		if (m_context == 0) {
			throw new IllegalStateException();
		}

		jniSeekTo(m_context, msec);
	}

	@Override
	public int getCurrentPosition() {
		return (m_context == 0) ? 0 : jniTime(m_context);
	}

	@Override
	public int getDuration() {
		return (m_context == 0) ? 0 : jniDuration(m_context);
	}

	/* native methods */
	/**
	 * Initialize vega-media player in native code.
	 * 
	 * @param ref
	 *            weak pointer reference
	 * @param sdk
	 *            integer sdk version
	 * @param mode
	 *            decode mode id, one of DECODE_*
	 * @param sws_w
	 *            video width when using software scaling
	 * @param sws_h
	 *            video height when using software scaling
	 * @return native context number
	 */
	private native int jniInit(Object ref, int sdk, int mode, int sws_w,
			int sws_h);

	private native boolean jniSetUrl(int handle, String data);

	private native boolean jniPrepare(int handle, boolean sync);

	private native boolean jniStart(int handle, Surface surface,
			byte[] audio_buffer);

	private native boolean jniStop(int handle);

	private native boolean jniPause(int handle);

	private native boolean jniPlay(int handle);

	private native void jniReset(int handle);

	private native void jniRelease(int handle);

	private native boolean jniSeekTo(int handle, int msec);

	private native boolean jniIsPlaying(int handle);

	private native int jniTime(int handle);

	private native int jniDuration(int handle);

	private native int jniVideoWidth(int handle);

	private native int jniVideoHeight(int handle);

	private native int jniAudioSampleRate(int handle);

	private native int jniAudioChannels(int handle);

	private native int jniAudioBufferSize(int handle);

	private static native void jniSetLogLevel(int level);

	private static native boolean jniHasHardwareAcceleration(int sdk);

	/* callback functions */
	private static void _postEvent(Object ref, int what, int arg1, int arg2) {
		// The ref is the WeakReference given to jniInit; events are re-posted so listeners run on
		// the handler's looper, not the caller's thread.
		VegaMediaPlayer mp = (VegaMediaPlayer) ((WeakReference<?>) ref).get();
		if (mp != null && mp.m_handler != null) {
			Message m = mp.m_handler.obtainMessage(what, arg1, arg2, null);
			mp.m_handler.sendMessage(m);
		}
	}

	private static void _postAudio(Object ref, byte[] buffer, int length) {
		VegaMediaPlayer mp = (VegaMediaPlayer) ((WeakReference<?>) ref).get();
		if (mp != null) {
			// A null buffer tears down the track; otherwise it writes length bytes and plays
			// unless paused.
			if (buffer == null) {
				mp.releaseAudio();
			} else if (mp.m_audio != null) {
				mp.m_audio.write(buffer, 0, length);

				if (!mp.m_paused) {
					mp.m_audio.play();
				}
			}
		}
	}

	private class EventHandler extends Handler {
		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Events still queued after release are logged and dropped.
			if (m_context == 0) {
				Log.w(TAG, "mediaplayer went away with unhandled events");
				return;
			}

			int handled = 0;

			switch (msg.what) {
			case MEDIA_PREPARED:
				if (m_prepared_listener != null) {
					m_prepared_listener.onPrepared(VegaMediaPlayer.this);
				}
				return;

			case MEDIA_PLAYBACK_COMPLETE:
				// With looping on, a successful prepare and start breaks out of the switch,
				// skipping stop and onCompletion; if either throws, it falls through to a normal
				// completion.
				if (m_looping) {
					try {
						prepare();
						start();
						break;
					} catch (Exception e) {
						Log.w(TAG, "can't perform loop", e);
					}
				}
				stop();

				if (m_completion_listener != null) {
					m_completion_listener.onCompletion(VegaMediaPlayer.this);
				}
				return;

			case MEDIA_ERROR:
				Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");

				/* check hardware playable */
				if (msg.arg1 == 1 && msg.arg2 == -9999) {
					// This error pair clears _hw_compatible, so isHardwareSupported returns false
					// for the rest of the process.
					_hw_compatible = false;
				}

				stop();

				/* notify listener when error */
				if (m_error_listener != null) {
					handled = m_error_listener.onError(VegaMediaPlayer.this,
							msg.arg1, msg.arg2) ? 1 : 0;
				}

				/* notify completion if not handle error */
				if (m_completion_listener != null && handled == 0) {
					m_completion_listener.onCompletion(VegaMediaPlayer.this);
				}
				return;

			case MEDIA_INFO:
				Log.i(TAG, "Info (" + msg.arg1 + "," + msg.arg2 + ")");

				if (m_info_listener != null) {
					m_info_listener.onInfo(VegaMediaPlayer.this, msg.arg1,
							msg.arg2);
				}
				return;

			case MEDIA_SEEK_COMPLETE:
				if (m_seek_listener != null) {
					m_seek_listener.onSeekComplete(VegaMediaPlayer.this);
				}
				return;

			case MEDIA_SET_VIDEO_SIZE:
				if (m_size_listener != null) {
					m_size_listener.onVideoSizeChanged(VegaMediaPlayer.this,
							msg.arg1, msg.arg2);
				}
				return;

			case MEDIA_BUFFERING_UPDATE:
				if (m_buffering_listener != null) {
					m_buffering_listener.onBufferingUpdate(
							VegaMediaPlayer.this, msg.arg1);
				}
				return;
			}
		}
	}
}
