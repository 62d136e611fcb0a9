/*
 * Fetches images over HTTP and shows them. display starts a new thread for each call, runs
 * download on it, and posts the bitmap to the main looper to set it on the ImageView. CommonUtil
 * also calls download directly and synchronously. getInstance hands out one shared instance.
 */
package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads images off the main thread and shows them on the main thread. */
public class ImageFetcher {
    private static ImageFetcher instance = null;
    /**
     * Bound to the main looper, so the instance can be created on any thread and still post UI
     * work to the main one.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * synchronized keeps two threads from each creating an instance at the same moment.
     */
    public static synchronized ImageFetcher getInstance() {
        if (instance == null) {
            instance = new ImageFetcher();
        }
        return instance;
    }

    /** On failure the view keeps what it showed. */
    public void display(final String url, final ImageView view, final BitmapFactory.Options options) {
        // There is no cancellation or ordering: if two calls target one view, whichever download
        // finishes last is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url, options);
                if (bitmap != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }).start();
    }

    /** The image at url, or null when it can't be fetched or decoded. */
    public static Bitmap download(String url, BitmapFactory.Options options) {
        try {
            // A malformed url or an unsupported scheme throws here and lands in the catch, which
            // gives null.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each get five seconds. The read limit applies to each read, not to
            // the whole transfer.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // An HTTP error such as the test server's 404 makes getInputStream throw, so the
            // result is null. The stream is closed before the finally block disconnects.
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode. Null options mean default
                // decoding.
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
