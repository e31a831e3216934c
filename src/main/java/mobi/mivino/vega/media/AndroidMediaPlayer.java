/*
 * Adapts the platform android.media.MediaPlayer to the abstract mobi.mivino.vega.media.MediaPlayer
 * API. Each playback method passes straight through to one wrapped platform player created in the
 * constructor. Events go the other way: one inner proxy is registered for all seven platform
 * callbacks and forwards each one to the matching listener field in the base class, replacing the
 * platform player with this wrapper as the source argument.
 */
package mobi.mivino.vega.media;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;

public class AndroidMediaPlayer extends mobi.mivino.vega.media.MediaPlayer {
    /**
     * Initialised before the constructor body runs, so the proxy already exists when it is
     * registered as a listener below.
     */
    private ListenerProxy m_proxy = new ListenerProxy();
    private android.media.MediaPlayer m_mp;
    
    public AndroidMediaPlayer() {
        // The same proxy handles all seven callback types. Because it reads the base-class
        // listener fields only when an event fires, listeners set later through the base setters
        // take effect without registering anything again.
        m_mp = new android.media.MediaPlayer();
        m_mp.setOnBufferingUpdateListener(m_proxy);
        m_mp.setOnCompletionListener(m_proxy);
        m_mp.setOnErrorListener(m_proxy);
        m_mp.setOnInfoListener(m_proxy);
        m_mp.setOnPreparedListener(m_proxy);
        m_mp.setOnSeekCompleteListener(m_proxy);
        m_mp.setOnVideoSizeChangedListener(m_proxy);
    }
    
    public void setDisplay(SurfaceHolder sh) {
        m_mp.setDisplay(sh);
    }
    
    public void setDataSource(Context context, Uri uri) 
    throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        m_mp.setDataSource(context, uri);
    }
    
    public void setDataSource(String path) 
    throws IOException, IllegalArgumentException, IllegalStateException {
        m_mp.setDataSource(path);
    }

    public void prepare() 
    throws IOException, IllegalStateException {
        m_mp.prepare();
    }

    /**
     * Returns at once; when preparation finishes, the platform player calls the proxy's
     * onPrepared, which reaches m_prepared_listener only if one is set at that moment.
     */
    public void prepareAsync() 
    throws IllegalStateException {
        m_mp.prepareAsync();
    }

    public void start() 
    throws IllegalStateException {
        m_mp.start();
    }

    public void stop() 
    throws IllegalStateException {
        m_mp.stop();
    }

    public void pause() 
    throws IllegalStateException {
        m_mp.pause();
    }
    
    public void setWakeMode(Context context, int mode) {
        m_mp.setWakeMode(context, mode);
    }
    
    public void setScreenOnWhilePlaying(boolean screenOn) {
        m_mp.setScreenOnWhilePlaying(screenOn);
    }
    
    /**
     * The base listeners are cleared before the platform player is released. Any callback that
     * fires during or after the release then finds null fields and is dropped instead of reaching
     * client code.
     */
    public void release() {
        super.release();
        m_mp.release();
    }
    
    /**
     * Unlike release, reset leaves the listener fields in place, so the same listeners keep
     * receiving events once a new data source is set and prepared.
     */
    public void reset() {
        m_mp.reset();
    }
    
    public void setVolume(float left, float right) {
        m_mp.setVolume(left, right);
    }
    
    public void setAudioStreamType(int streamtype) {
        m_mp.setAudioStreamType(streamtype);
    }
    
    public boolean isLooping() {
        return m_mp.isLooping();
    }

    public void setLooping(boolean looping) {
        m_mp.setLooping(looping);
    }

    public int getVideoWidth() {
        return m_mp.getVideoWidth();
    }

    public int getVideoHeight() {
        return m_mp.getVideoHeight();
    }

    public boolean isPlaying() {
        return m_mp.isPlaying();
    }

    public void seekTo(int msec) 
    throws IllegalStateException {
        m_mp.seekTo(msec);
    }

    public int getCurrentPosition() {
        return m_mp.getCurrentPosition();
    }

    public int getDuration() {
        return m_mp.getDuration();
    }

    /**
     * Forwards platform events to whichever base-class listener is set at the time the event
     * fires, passing the enclosing wrapper so clients only ever see the abstract MediaPlayer type.
     * Events that have no listener are dropped.
     */
    private class ListenerProxy
    implements
        android.media.MediaPlayer.OnBufferingUpdateListener,
        android.media.MediaPlayer.OnCompletionListener,
        android.media.MediaPlayer.OnErrorListener,
        android.media.MediaPlayer.OnInfoListener,
        android.media.MediaPlayer.OnPreparedListener,
        android.media.MediaPlayer.OnSeekCompleteListener,
        android.media.MediaPlayer.OnVideoSizeChangedListener {

        public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
            if (m_size_listener != null) {
                m_size_listener.onVideoSizeChanged(AndroidMediaPlayer.this, width, height);
            }
        }

        public void onSeekComplete(android.media.MediaPlayer mp) {
            if (m_seek_listener != null) {
                m_seek_listener.onSeekComplete(AndroidMediaPlayer.this);
            }
        }

        public void onPrepared(android.media.MediaPlayer mp) {
            if (m_prepared_listener != null) {
                m_prepared_listener.onPrepared(AndroidMediaPlayer.this);
            }
        }

        /**
         * Returns false when no info listener is set, which tells the platform player the event
         * was not handled.
         */
        public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
            return (m_info_listener != null) ?
                    m_info_listener.onInfo(AndroidMediaPlayer.this, what, extra) :
                        false;
        }

        /**
         * With no error listener this returns false; Android's player then goes on to call
         * onCompletion, which the proxy forwards to m_completion_listener if one is set.
         */
        public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
            return (m_error_listener != null) ?
                    m_error_listener.onError(AndroidMediaPlayer.this, what, extra) :
                        false;
        }

        public void onCompletion(android.media.MediaPlayer mp) {
            if (m_completion_listener != null) {
                m_completion_listener.onCompletion(AndroidMediaPlayer.this);
            }
        }

        public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
            if (m_buffering_listener != null) {
                m_buffering_listener.onBufferingUpdate(AndroidMediaPlayer.this, percent);
            }
        }
    }
}
