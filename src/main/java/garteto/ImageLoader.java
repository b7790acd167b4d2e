/*
 * Keeps one shared loader with a two-thread pool for downloads and a Handler on the main looper
 * for delivering results. load returns an ImageRequest bound to this loader, holding either a URL
 * with resource id 0 or a resource id with a null URL. fetch blocks on the network, and Android
 * forbids network access on the main thread.
 */
package garteto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures into ImageViews (the shape of Picasso, which cannot run here): a URL is fetched
 * and decoded off the main thread, a resource is read at once; transformations are applied before
 * the picture is shown.
 */
public class ImageLoader {
    private static ImageLoader instance;
    final ExecutorService executor = Executors.newFixedThreadPool(2);
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Changes a loaded picture (rounded corners, grey, circle, ...). */
    public interface Transformation {
        Bitmap transform(Bitmap source);
    }

    /**
     * synchronized, so two threads calling at once cannot create two instances.
     */
    public static synchronized ImageLoader get() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    public ImageRequest load(String url) {
        return new ImageRequest(this, url, 0);
    }

    public ImageRequest load(int resourceId) {
        return new ImageRequest(this, null, resourceId);
    }

    Bitmap fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten-second limits apply to connecting and to each read; a timeout throws to the caller.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            // decodeStream returns null when the data cannot be decoded, so the caller may receive
            // null.
            return BitmapFactory.decodeStream(in);
        } finally {
            // Runs after the stream is closed, also when reading fails.
            connection.disconnect();
        }
    }
}
