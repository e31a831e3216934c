/*
 * Decodes image bytes into bitmaps, fits them to a view's layout size, and draws rounded, shadowed
 * and bordered copies of them. It also chooses a streaming URL scheme and probes once per process
 * whether the hardware audio and video libraries load, storing the outcome in shared preferences.
 * The static initializer sets nativeLoaded, which decides whether native calls and library names
 * are used at all. The bitmap helpers recycle intermediate bitmaps they create. A caller owns the
 * bitmap it gets back, and should recycle its own input only when that input differs from the
 * result.
 */
package mobi.mivino.vega.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mobi.mivino.vega.VegaLicense;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.R;
import mobi.mivino.vega.fragment.ErrorDialogFragment;
import mobi.mivino.vega.media.VegaMediaPlayer;

public class VegaMediaUtils {

    /**
     * Also the name of the native library loaded by the static block.
     */
    private static final String  TAG               = "vega-media-utils";

    /**
     * A 64 KiB scratch buffer used by every decode; decodeBitmap is synchronized so only one
     * decode uses it at a time.
     */
    private static final byte[]  tempStorage       = new byte[64 * 1024];

    /**
     * Cleared when the static block cannot load the library; guards the JNI scheme lookup and the
     * building of hardware library names.
     */
    private static boolean       nativeLoaded      = true;

    /**
     * Set by the first probe in checkSoftAcceleration, so the hardware libraries are probed at
     * most once per process.
     */
    private static boolean       softAccelChecked  = false;

    /**
     * Cached result of getStreamScheme: null until first computed, and an empty string when no
     * streaming scheme is available.
     */
    private static String        streamScheme      = null;

    /**
     * Loads a library from a full file path and reports whether it succeeded.
     */
    private static native boolean jniLoadMediaLibrary(String filepath);

    private static native String  jniGetHttpLiveScheme(int sdkVersion);

    static {
        try {
            // Any Throwable, including UnsatisfiedLinkError, is caught so the class still loads
            // without its native part.
            System.loadLibrary(TAG);
        } catch (Throwable t) {
            nativeLoaded = false;
        }
    }

    /**
     * The width and height are the total output size, so the shadow margin is taken out of the
     * image area.
     */
    public static Bitmap createRoundedBitmap(Bitmap src, int w, int h) {
        final int shadowsize = 2;
        final int roundsize = 8;
        return createRoundedBitmapWithShadow(src, w, h, roundsize, shadowsize);
    }

    /**
     * Center-crops src to the target aspect ratio and masks it to a rounded rectangle. When
     * shadowsize is nonzero, it then draws that onto a larger canvas over a shadow, and finally
     * strokes a border. It returns src itself when src is null or the first allocation fails, so
     * callers compare the result with src before recycling.
     */
    public static Bitmap createRoundedBitmapWithShadow(Bitmap src, int w,
        int h, int roundsize, int shadowsize) {
        Bitmap result = src;
        Bitmap bshadow = null;
        if (src != null) {
            // For example, w=100, h=100 and shadowsize=2 give a 96x96 image inside a 100x100
            // result.
            w -= shadowsize * 2;
            h -= shadowsize * 2;
            // returned when a later step runs out of memory
            Bitmap fallback = src;
            try {
                result = Bitmap.createBitmap(w, h, Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                Paint paint = new Paint();
                Rect srect = new Rect(0, 0, src.getWidth(), src.getHeight());
                Rect drect = new Rect(0, 0, result.getWidth(), result.getHeight());
                RectF drectf = new RectF(drect);
                // Compares aspect ratios by cross-multiplying in integers. For a 200x100 source
                // and a 96x96 target, 200*96 >= 96*100, so the source is wider. deltaWidth is (200
                // - 100*96/96)/2 = 50, which crops columns 50..150 to give a centered 100x100
                // square.
                if (srect.right * drect.bottom >= drect.right * srect.bottom) {
                    int deltaWidth = (srect.right - (srect.bottom * drect.right)
                        / drect.bottom) / 2;
                    srect.left += deltaWidth;
                    srect.right -= deltaWidth;
                } else {
                    // The taller case mirrors this: a 100x200 source gives deltaHeight 50, which
                    // crops rows 50..150.
                    int deltaHeight = (srect.bottom - (srect.right * drect.bottom)
                        / drect.right) / 2;
                    srect.top += deltaHeight;
                    srect.bottom -= deltaHeight;
                }
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                // Clears to transparent so the pixels outside the rounded mask keep alpha 0.
                canvas.drawColor(0x0);
                // paint mask
                paint.setColor(0xffffffff);
                canvas.drawRoundRect(drectf, roundsize, roundsize, paint);
                // paint image
                paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
                // Under SRC_IN the image only lands where the white mask is opaque, which gives it
                // rounded corners.
                canvas.drawBitmap(src, srect, drect, paint);

                // create shadow
                if (shadowsize != 0) {
                    // The rounded image is kept both to draw onto the shadow canvas and as the
                    // fallback. An allocation failure from here on returns the unshadowed rounded
                    // image.
                    bshadow = result;
                    fallback = result;
                    result = Bitmap.createBitmap(w + shadowsize * 2, h
                        + shadowsize * 2, Config.ARGB_8888);
                    // Shifts the image by shadowsize so it sits inside the margin on every side.
                    drect.offset(shadowsize, shadowsize);
                    drectf.set(drect);
                    canvas = new Canvas(result);
                    canvas.drawColor(0x0);
                    paint.setColor(0xff000000);
                    // The shadow is blurred by shadowsize, offset one pixel down and right, in
                    // translucent black.
                    paint.setShadowLayer(shadowsize, 1.0f, 1.0f, 0x60000000);
                    paint.setStyle(Style.FILL);
                    paint.setXfermode(null);
                    canvas.drawRoundRect(drectf, roundsize, roundsize,
                        paint);
                    // The shadow is cleared so that neither the image nor the border casts one.
                    paint.clearShadowLayer();
                    paint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
                    canvas.drawBitmap(bshadow, null, drect, paint);
                }

                // paint border

                paint.setColor(0x20ffffff);
                // The border strokes drectf, which is the image rectangle, offset when a shadow
                // was drawn.
                paint.setStrokeWidth(1.5f);
                paint.setStyle(Style.STROKE);
                paint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
                canvas.drawRoundRect(drectf, roundsize, roundsize, paint);
                if (bshadow != null) {
                    // The intermediate rounded bitmap has been drawn into the result and is no
                    // longer needed.
                    bshadow.recycle();
                }
            } catch (OutOfMemoryError ooe) {
                // The result is src, or the rounded image when only the shadow allocation failed.
                result = fallback;
            }
        }
        return result;
    }

    /**
     * Returns src, or a resource fallback when src is null, scaled to the view's layout size. It
     * returns null when src is null and resid is 0.
     */
    public static Bitmap scaleBitmapToView(Bitmap src, View v, int resid) {
        Bitmap result = src;
        Bitmap res_bitmap = null;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (result == null) {
            // use resource bitmap.
            if (resid == 0) {
                return null;
            } else {
                Drawable res = v.getResources().getDrawable(resid);
                if (res instanceof BitmapDrawable) {
                    result = ((BitmapDrawable) res).getBitmap();
                } else {
                    // A non-bitmap drawable is rendered into a new bitmap, with the layout size
                    // used where the drawable has no intrinsic size.
                    result = res_bitmap = drawableToBitmap(res,
                        lp.width, lp.height);
                }
            }
        }

        if (result != null) {
            // MATCH_PARENT and WRAP_CONTENT are negative, so views without a fixed size keep the
            // bitmap's own size.
            if (lp.width > 0 && lp.height > 0) {
                // need scale ?
                Bitmap scaled = Bitmap.createScaledBitmap(result, lp.width,
                    lp.height, true);
                // createScaledBitmap may return the same instance when the size already matches.
                // Only the caller's src is recycled here: a resource bitmap is shared with its
                // cached drawable, and res_bitmap is recycled below.
                if (scaled != result && src != null) {
                    result.recycle();
                }
                result = scaled;
            }
        }

        // The rendered drawable is only an intermediate once scaling has produced a new bitmap.
        if (res_bitmap != null && res_bitmap != result) {
            res_bitmap.recycle();
        }

        return result;
    }

    /**
     * The drawable's intrinsic size overrides the given size, and each dimension is raised to at
     * least 1. For example, a drawable with no intrinsic size and width 0 becomes 1 pixel wide.
     * Returns null if the allocation runs out of memory.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width,
        int height) {
        Bitmap result = null;
        try {
            if (drawable.getIntrinsicWidth() > 0) {
                width = drawable.getIntrinsicWidth();
            }
            if (drawable.getIntrinsicHeight() > 0) {
                height = drawable.getIntrinsicHeight();
            }
            if (width <= 0) {
                width = 1;
            }
            if (height <= 0) {
                height = 1;
            }
            result = Bitmap.createBitmap(width, height, Config.ARGB_8888);

            Canvas canvas = new Canvas(result);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        } catch (OutOfMemoryError ooe) {
            result = null;
        }
        return result;
    }

    /**
     * Returns null for null input and on OutOfMemoryError; BitmapFactory also returns null for
     * data it cannot decode.
     */
    public static synchronized Bitmap decodeBitmap(byte[] image) {
        if (image != null) {
            try {
                Options op = new Options();
                // Dithering is enabled only below Gingerbread.
                op.inDither = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? false : true;
                // Purgeable decoding lets the system reclaim pixel memory and decode it again from
                // the input array.
                op.inPurgeable = true;
                op.inInputShareable = true;
                op.inTempStorage = tempStorage;
                return BitmapFactory.decodeByteArray(image, 0,
                    image.length, op);
            } catch (OutOfMemoryError oom) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The decoded bitmap is recycled only when scaling replaced it. When no scaling happened, it
     * is the returned bitmap itself.
     */
    public static Bitmap decodeBitmapForView(byte[] image, View v,
        int resid) {
        Bitmap src = decodeBitmap(image);
        Bitmap dst = scaleBitmapToView(src, v, resid);
        if (src != null && src != dst) {
            src.recycle();
        }
        return dst;
    }

    /**
     * urlPattern must be non-null. Patterns starting with "soft", or equal to "safe", always get
     * "http" and leave the cache untouched. For any other pattern, the scheme is computed once and
     * cached: license checks come first, then the API level. Below Gingerbread the result is
     * empty. On API 9 and 10 with the native library, the JNI result is used, with "*" mapped to
     * "httplive". Every other case gets "http".
     */
    public static synchronized String getStreamScheme(String urlPattern) {
        if (urlPattern.startsWith("soft") || urlPattern.equals("safe")) {
            return "http";
        }

        if (streamScheme == null) {
            if (VegaLicense.isEnabled(4)) {
                streamScheme = "http";
            } else if (VegaLicense.isEnabled(5)) {
                streamScheme = "httplive";
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                streamScheme = "";
            } else if (nativeLoaded && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                streamScheme = jniGetHttpLiveScheme(Build.VERSION.SDK_INT);
                if (streamScheme.equals("*")) {
                    streamScheme = "httplive";
                }
            } else {
                streamScheme = "http";
            }
        }
        return streamScheme;
    }

    public static boolean hasStreamScheme() {
        // "android" matches neither special pattern, so this reports the cached scheme.
        return getStreamScheme("android").length() > 0;
    }

    private static boolean initHardwareDecoding(Context context) {
    	boolean videoLoaded = false;
        // The audio load result is ignored; only hardware video decides whether the probe
        // succeeded.
        if (!VegaMediaPlayer.isSupported()) {
            videoLoaded = false;
        } else {
            loadHardwareAudio(context);
            videoLoaded = loadHardwareVideo(context);
        }
        return videoLoaded;
    }

    /**
     * Returns true when hardware decoding stays enabled. A preference flag is committed before the
     * native libraries are loaded and cleared afterwards. If a load never returns, the flag is
     * still set on the next call, which then disables hardware decoding and warns the user.
     */
    public synchronized static boolean checkSoftAcceleration(
        Context context, FragmentManager fm) {
        final SharedPreferences pref = VegaSession.getPrefs(context);
        boolean testing = pref.getBoolean("soft_acceleration_testing",
            false);
        final boolean wasDisabled = pref.getBoolean("soft_acceleration_disabled",
            false);
        final boolean wasVideo = pref.getBoolean("soft_video_accel", false);
        boolean disabled = wasDisabled;
        // Video acceleration only counts as enabled while hardware decoding is not disabled.
        boolean video = !wasDisabled && wasVideo;

        // A testing flag left over from an earlier probe is treated as a failed probe. The dialog
        // goes through the FragmentManager when one is given, and is a plain AlertDialog
        // otherwise.
        if (testing) {
            disabled = testing = true;
            video = false;
            if (fm != null) {
                ErrorDialogFragment.newInstance(R.string.title_incompatible,
                    R.string.msg_hardware_support_fail).show(fm, "video-hw-fail");
            } else {
                new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.title_incompatible)
                    .setMessage(R.string.msg_hardware_support_fail).show();
            }
        } else if (!disabled && !softAccelChecked) {
            // Probes only when not already disabled, and only on the first call in this process.
            softAccelChecked = true;
            testing = true;

            final Editor editor = pref.edit();
            editor.putBoolean("soft_acceleration_testing", true);
            // commit writes synchronously, so the flag is stored before the native load starts.
            editor.commit();

            disabled = !initHardwareDecoding(context);
            if (disabled) {
                // Keeping testing true makes the write-back block below clear the flag.
                testing = true;
                video = false;
            }
        }

        // Writes only when the testing flag needs clearing or a stored value changed. For example,
        // after a successful first probe, testing is true, so the flag is removed and
        // disabled=false is stored.
        if (testing || disabled != wasDisabled || video != wasVideo) {
            final Editor editor = pref.edit();
            editor.remove("soft_acceleration_testing");
            editor.putBoolean("soft_acceleration_disabled", disabled);
            editor.putBoolean("soft_video_accel", video);
            if (disabled) {
                // Disabling also turns off the audio acceleration preference.
                editor.putBoolean("soft_audio_accel", false);
            }
            editor.commit();
        }

        return disabled ? false : true;
    }

    /**
     * A null libname means the device is unsupported and is only logged. The path is the app data
     * directory plus "/lib/" plus the platform file name, for example "vega-hw-audio-9" becomes
     * "libvega-hw-audio-9.so". Any Throwable, such as a missing package or a JNI link error,
     * counts as a failed load.
     */
    private static boolean loadMediaLibrary(Context context, String name,
        String libname) {
        boolean res = false;
        if (libname == null) {
            Log.i(TAG, "skip " + name + " : not supported");
        } else {
            try {
                String filename = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir
                    + "/lib/"
                    + System.mapLibraryName(libname);
                if (jniLoadMediaLibrary(filename)) {
                    Log.i(TAG, "load " + name + " : succeed");
                    res = true;
                } else {
                    Log.i(TAG, "skip " + name + " : load failed");
                }
            } catch (Throwable t) {
                Log.i(TAG, "skip " + name + " : load failed", t);
            }
        }
        return res;
    }

    /**
     * Returns whether a bitmap was set.
     */
    public static boolean setImageBitmapOrClear(ImageView imageview,
        Bitmap src) {
        if (src != null) {
            imageview.setImageBitmap(src);
            return true;
        } else {
            imageview.setImageDrawable(null);
            return false;
        }
    }

    /**
     * Returns false whenever src is null, even when the resource was shown instead.
     */
    public static boolean setImageBitmapOrResource(
        ImageView imageview, Bitmap src, int resid) {
        if (src != null) {
            imageview.setImageBitmap(src);
            return true;
        } else {
            if(resid != 0) {
                imageview.setImageResource(resid);
            } else {
                imageview.setImageDrawable(null);
            }
            return false;
        }
    }

    public static boolean setImageFromBytes(ImageView imageview,
        byte[] image, int resid) {
        // A null or undecodable array falls back to the resource.
        return setImageBitmapOrResource(imageview, decodeBitmap(image), resid);
    }

    /**
     * Like scaleBitmapToView, but it rounds instead of scaling. It uses the layout size when both
     * dimensions are positive, and the source's own size otherwise. The default shadow margin then
     * shrinks the image area by 4 pixels in each dimension.
     */
    public static Bitmap createRoundedBitmapForView(Bitmap src, View v,
        int resid) {
        Bitmap source = src;
        Bitmap dst = null;
        Bitmap res_bitmap = null;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (source == null) {
            // use resource bitmap.
            if (resid == 0) {
                return null;
            } else {
                Drawable res = v.getResources().getDrawable(resid);
                if (res instanceof BitmapDrawable) {
                    source = ((BitmapDrawable) res).getBitmap();
                } else {
                    source = res_bitmap = drawableToBitmap(res,
                        lp.width, lp.height);
                }
            }
        }

        if (source != null) {
            if (lp.width > 0 && lp.height > 0) {
                dst = createRoundedBitmap(source, lp.width,
                    lp.height);
            } else {
                dst = createRoundedBitmap(source, source.getWidth(),
                    source.getHeight());
            }
        }

        // The rendered drawable is only an intermediate unless rounding failed and handed it back.
        if (res_bitmap != null && res_bitmap != dst) {
            res_bitmap.recycle();
        }

        return dst;
    }

    public static Bitmap createRoundedBitmapForViewFromBytes(byte[] image,
        View v, int resid) {
        Bitmap src = decodeBitmap(image);
        Bitmap dst = createRoundedBitmapForView(src, v, resid);
        // The decoded bitmap is kept when rounding returned it unchanged after a failed
        // allocation.
        if (src != null && src != dst) {
            src.recycle();
        }
        return dst;
    }

    /**
     * Builds a name such as "vega-hw-audio-neon-9", using the same "-9" suffix on every level from
     * Gingerbread up. The name is null below Gingerbread or without the native library, so loading
     * is skipped.
     */
    private static boolean loadHardwareAudio(Context context) {
        String libname = null;
        if (nativeLoaded) {
            libname = "vega-hw-audio"
                + ((VegaUtils.isNeonSupported()) ? "-neon" : "");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                libname += "-9";
            } else {
                libname = null;
            }
        }
        return loadMediaLibrary(context, "vega-hw-audio", libname);
    }

    /**
     * Only API levels 8, 9, 10 and 14 to 18 have a video library name, for example
     * "vega-hw-video-neon-15" on level 15. Every other level, or a missing native library, gives
     * null and skips loading.
     */
    private static boolean loadHardwareVideo(Context context) {
        String libname = null;
        if (nativeLoaded) {
            libname = "vega-hw-video"
                + ((VegaUtils.isNeonSupported()) ? "-neon" : "");
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
                libname += "-8";
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                libname += "-9";
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                libname += "-14";
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                libname += "-15";
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                libname += "-16";
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                libname += "-17";
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            	libname += "-18";
            } else {
                libname = null;
            }
        }
        return loadMediaLibrary(context, "vega-hw-video", libname);
    }
}
