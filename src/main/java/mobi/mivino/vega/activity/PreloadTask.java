package mobi.mivino.vega.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.mivino.vega.VegaSession;

/**
 * Fetches the images at the given indexes of the viewer's list that are not cached yet (a server
 * path through prepareImage first, whose url then replaces it in the list), and hands the one at
 * the viewer's index, decoded (null if it failed), to the viewer's handler as message 3 with the
 * two animations.
 */
class PreloadTask extends AsyncTask<Integer, Void, Void> {

    private final VegaImagePlayActivity activity;
    private final int animOut, animIn;

    PreloadTask(VegaImagePlayActivity activity, int animOut, int animIn) {
        this.activity = activity;
        this.animOut = animOut;
        this.animIn = animIn;
    }

    @Override
    protected Void doInBackground(Integer... indexes) {
        for (int i : indexes) {
            if (i < 0 || i >= activity.paths.length || isCancelled())
                continue;
            if (activity.pageCache[i] == null)
                activity.pageCache[i] = fetch(i);
            if (i == activity.index && !isCancelled()) {
                byte[] bytes = activity.pageCache[i];
                Bitmap bitmap = null;
                try {
                    if (bytes != null)
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (OutOfMemoryError e) {
                }
                activity.handler.obtainMessage(3, animOut, animIn, bitmap).sendToTarget();
            }
        }
        return null;
    }

    /** The image's bytes, or null if it cannot be had (a cancelled download included). */
    private byte[] fetch(int i) {
        try {
            String url = activity.paths[i];
            if (url.startsWith("/")) {
                url = VegaSession.getInstance().getConnection().prepareImage(url).url;
                activity.paths[i] = url;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = conn.getInputStream();
                byte[] chunk = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(chunk)) >= 0;)
                    out.write(chunk, 0, n);
                in.close();
                return isCancelled() ? null : out.toByteArray();
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.d("vega", "preload image", e);
            return null;
        }
    }
}
