/*
 * Downloads an image on AsyncTask's background thread and sets it as a MenuItem's icon on the main
 * thread in onPostExecute. A null or empty url, a failed request and undecodable data all give a
 * null bitmap. A null bitmap leaves the icon as it is.
 */
package garteto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.MenuItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import singletons.MyApplication;

/**
 * Downloads a drawer item's icon from its url and sets it on the item. A missing url or a failed
 * download leaves the item's icon as it is.
 */
public class MenuIconLoader extends AsyncTask<Void, Void, Bitmap> {

    public final MenuItem menuItem;
    public final String iconUrl;

    public MenuIconLoader(MenuItem menuItem, String iconUrl) {
        this.menuItem = menuItem;
        this.iconUrl = iconUrl;
    }

    @Override
    public Bitmap doInBackground(Void... params) {
        if (iconUrl == null || iconUrl.length() == 0) return null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(iconUrl).openConnection();
            // try-with-resources closes the stream first, then the finally block disconnects the
            // connection, whether decoding succeeds or throws.
            try (InputStream in = connection.getInputStream()) {
                // decodeStream gives null for data it cannot read, which onPostExecute treats like
                // a failed download.
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Utilities.log("menu icon not loaded: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            // The drawable uses the application's resources, so the bitmap is scaled for the
            // screen density.
            menuItem.setIcon(new BitmapDrawable(MyApplication.getAppContext().getResources(), bitmap));
        }
    }
}
