/*
 * CPU queries, base64 decoding and a world-readable file helper. They use the native "vega-utils"
 * library when it loads, and fall back otherwise.
 */
package mobi.mivino.vega.util;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public final class VegaUtils {

    private static final String TAG = "vega";

    /**
     * Without the library, the CPU family is 0, no feature is reported, and base64 is decoded in
     * Java.
     */
    private static boolean nativeLoaded = true;

    private static native byte[] jniDecodeBase64(String s);
    private static native int jniGetCpuFamily(); // native cpu functions
    private static native int jniGetCpuFeatures();

    static {
        try {
            System.loadLibrary(TAG + "-utils");
        } catch (Throwable t) {
            nativeLoaded = false;
        }
    }

    public static int getCpuFamily() {
        if (!nativeLoaded) {
            return 0;
        }
        return jniGetCpuFamily();
    }

    public static boolean hasCpuFeature(int feature) {
        if (!nativeLoaded) {
            return false;
        }

        // feature is a bitmask, and any bit of it set counts. For example, feature 4 against
        // features 6 gives true.
        return (jniGetCpuFeatures() & feature) != 0;
    }

    public static boolean setFileWorldReadable(File target) {
        boolean res = false;
        // File.setReadable(boolean, boolean) exists from API 9, so it is reached through
        // reflection to avoid a direct reference on older levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                // File.setReadable(boolean, boolean) via reflection
                Method func = File.class.getMethod("setReadable",
                    new Class[] { boolean.class, boolean.class });
                // readable=true and ownerOnly=false make the file readable by everyone.
                res = (Boolean) func.invoke(target, true, false);
            } catch (Exception e) {
                Log.d(TAG, "setFileWorldReadable - v9", e);
            }
        } else {
            try {
                Runtime rt = Runtime.getRuntime();
                // Before API 9, the file is run through chmod 644, and success means an exit code
                // of 0. waitFor blocks until chmod finishes.
                Process p = rt.exec(new String[] { "/system/bin/chmod",
                    "644", target.getAbsolutePath() });
                res = (p.waitFor() == 0) ? true : false;
            } catch (Exception e) {
                Log.d(TAG, "setFileWorldReadable - v7", e);
            }
        }
        return res;
    }

    public static byte[] decodeBase64(String base64) {
        if (!nativeLoaded) {
            return VegaBase64.decode(base64);
        }
        return jniDecodeBase64(base64);
    }
    
    public static boolean isNeonSupported() {
        // CPU family 1 with feature flag 4 (NEON)
        if (getCpuFamily() == 1
            && hasCpuFeature(4)) {
            return true;
        }
        return false;
    }
}
