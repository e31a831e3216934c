/*
 * Defines a media player API with a factory that chooses the backend from an engine string. "soft"
 * and "safe" both build a VegaMediaPlayer, with the "acceleration" option set to true or false;
 * any other string builds an AndroidMediaPlayer. The same engine string decides, through
 * hasHardwareAcceleration, how setupSurface configures the SurfaceHolder, so callers should pass
 * one value to both. Subclasses implement playback, while this class holds one slot per event type
 * and a release that clears them all.
 */
package mobi.mivino.vega.media;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.AndroidException;
import android.view.SurfaceHolder;

import java.io.IOException;

import mobi.mivino.vega.util.VegaUtil;

public abstract class MediaPlayer {
    /**
     * Public and not final, so other code can read or change it; it starts at 1024.
     */
    public static int MAX_SOFT_BANDWIDTH = 1024;
    
    static {
        // Runs once, when the class is loaded. For example, a count of 4 gives 2048, and a count
        // of 1 keeps 1024.
        if (VegaUtil.getCpuCount() >= 2) {
            MAX_SOFT_BANDWIDTH = 2048;
        }
    }
    
    /**
     * Each listener type has a single slot. Calling a setter replaces the previous listener, and
     * passing null clears it. Subclasses read these fields when they deliver events.
     */
    protected OnPreparedListener m_prepared_listener;
    protected OnBufferingUpdateListener m_buffering_listener;
    protected OnCompletionListener m_completion_listener;
    protected OnSeekCompleteListener m_seek_listener;
    protected OnErrorListener m_error_listener;
    protected OnInfoListener m_info_listener;
    protected OnVideoSizeChangedListener m_size_listener;
    
    public static interface OnPreparedListener {
        public void onPrepared(MediaPlayer mp);
    }
    
    public static interface OnCompletionListener {
        public void onCompletion(MediaPlayer mp);
    }
    
    public static interface OnBufferingUpdateListener {
        public void onBufferingUpdate(MediaPlayer mp, int percent);
    }
    
    public static interface OnSeekCompleteListener {
        public void onSeekComplete(MediaPlayer mp);
    }
    
    public static interface OnVideoSizeChangedListener {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }
    
    public static interface OnErrorListener {
        public boolean onError(MediaPlayer mp, int what, int extra);
    }
    
    public static interface OnInfoListener {
        public boolean onInfo(MediaPlayer mp, int what, int extra);
    }
    
    public abstract void setDisplay(SurfaceHolder sh);
    
    public abstract void setDataSource(Context context, Uri uri) 
    throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
    
    public abstract void setDataSource(String path) 
    throws IOException, IllegalArgumentException, IllegalStateException;

    public abstract void prepare() 
    throws IOException, IllegalStateException;

    public abstract void prepareAsync() 
    throws IllegalStateException;

    public abstract void start() 
    throws IllegalStateException;

    public abstract void stop() 
    throws IllegalStateException;

    public abstract void pause() 
    throws IllegalStateException;
    
    public abstract void setWakeMode(Context context, int mode);
    
    public abstract void setScreenOnWhilePlaying(boolean screenOn);
    
    /**
     * Clears all seven listener slots. Subclasses that override this should call it as well, as
     * AndroidMediaPlayer does before it frees the platform player.
     */
    public void release() {
        m_prepared_listener = null;
        m_buffering_listener = null;
        m_completion_listener = null;
        m_seek_listener = null;
        m_error_listener= null;
        m_info_listener = null;
        m_size_listener = null;
    }
    
    public abstract void reset();
    
    public abstract void setVolume(float left, float right);
    
    public abstract void setAudioStreamType(int streamtype);
    
    public abstract boolean isLooping();

    public abstract void setLooping(boolean looping);
    
    public void setOnPreparedListener(OnPreparedListener listener) {
        m_prepared_listener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        m_completion_listener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        m_buffering_listener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        m_seek_listener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        m_size_listener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        m_error_listener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        m_info_listener = listener;
    }

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract boolean isPlaying();

    public abstract void seekTo(int msec) 
    throws IllegalStateException;

    public abstract int getCurrentPosition();

    public abstract int getDuration();
    
    /**
     * Defers entirely to VegaMediaPlayer.isSupported().
     */
    public static boolean hasSoftwareCodec() {
        return VegaMediaPlayer.isSupported();
    }
    
    /**
     * A null engine throws a NullPointerException. Worked cases: "soft" returns whatever
     * VegaMediaPlayer.isHardwareSupported() reports, "safe" returns false, and any other string
     * returns true, because create maps such strings to the platform player.
     */
    public static boolean hasHardwareAcceleration(String engine) {
        if (engine.equals("soft")) {
            return VegaMediaPlayer.isHardwareSupported();
        } else if (engine.equals("safe")) {
            return false;
        }
        return true;
    }
    
    /**
     * When acceleration applies, for example with engine "native", the surface is set to
     * SURFACE_TYPE_PUSH_BUFFERS with an OPAQUE format. Otherwise, for example with "safe", it is
     * set to SURFACE_TYPE_NORMAL with RGBX_8888. This must run on the holder before it is given to
     * setDisplay.
     */
    public static void setupSurface(String engine, SurfaceHolder sh) {
        if (hasHardwareAcceleration(engine)) {
            sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            sh.setFormat(PixelFormat.OPAQUE);
        } else {
            sh.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
            sh.setFormat(PixelFormat.RGBX_8888);
        }
    }
    
    public static MediaPlayer create(String engine) 
    throws AndroidException {
        return create(engine, null);
    }
    
    /**
     * A null engine throws a NullPointerException. When opts is non-null, the caller's own Bundle
     * has its "acceleration" key written in place, overwriting any value already there. An
     * unrecognised engine ignores opts and returns an AndroidMediaPlayer. The result is never
     * null.
     */
    public static MediaPlayer create(String engine, Bundle opts)
    throws AndroidException {
        MediaPlayer mplayer = null;
        if (engine.equals("soft")) {
            if (opts == null) {
                opts = new Bundle();
            }
            opts.putBoolean("acceleration", true);
            mplayer = new VegaMediaPlayer(opts);
        } else if (engine.equals("safe")) {
            if (opts == null) {
                opts = new Bundle();
            }
            opts.putBoolean("acceleration", false);
            mplayer = new VegaMediaPlayer(opts);
        } else {
            mplayer = new AndroidMediaPlayer();
        }
        return mplayer;
    }
}
