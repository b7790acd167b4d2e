/*
 * Builds one image load step by step and runs it when into(ImageView) is called. into picks one of
 * three paths. A null url decodes resourceId at once. An empty url shows the error image. Any
 * other url is fetched on the loader's executor, and the result is posted back through its main
 * handler. Every path ends in show, which sizes the bitmap, applies the transformations and sets
 * it on the view. The builder fields are read only when into and show run, so they must all be set
 * before into is called.
 */
package garteto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/** One picture to load with ImageLoader, built up in a chain and ended with into(ImageView). */
public class ImageRequest {
    private final ImageLoader loader;
    private final String url;
    /**
     * Read only when url is null; the resource is then decoded instead of being fetched.
     */
    private final int resourceId;
    /**
     * Zero means no image for both placeholderId and errorId, so a zero id is never set on the
     * view.
     */
    private int placeholderId;
    private int errorId;
    /**
     * Zero means no explicit size, which lets fit take the view's own size in show.
     */
    private int targetWidth;
    private int targetHeight;
    private boolean centerCrop;
    private boolean fit;
    /**
     * Run in the order they were added, after resizing, each one getting the previous one's
     * output.
     */
    private final List<ImageLoader.Transformation> transformations = new ArrayList<ImageLoader.Transformation>();

    ImageRequest(ImageLoader loader, String url, int resourceId) {
        this.loader = loader;
        this.url = url;
        this.resourceId = resourceId;
    }

    public ImageRequest placeholder(int resId) { placeholderId = resId; return this; }
    public ImageRequest error(int resId) { errorId = resId; return this; }
    public ImageRequest resize(int width, int height) { targetWidth = width; targetHeight = height; return this; }
    public ImageRequest centerCrop() { centerCrop = true; return this; }
    public ImageRequest fit() { fit = true; return this; }
    public ImageRequest noFade() { return this; }
    public ImageRequest transform(ImageLoader.Transformation transformation) { transformations.add(transformation); return this; }

    public void into(final ImageView target) {
        if (placeholderId != 0) target.setImageResource(placeholderId);
        // A resource that BitmapFactory cannot decode gives null, and show then falls back to
        // setting the same resource id directly.
        if (url == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(target.getResources(), resourceId);
            show(target, bitmap, resourceId);
            return;
        }
        if (url.length() == 0) {
            if (errorId != 0) target.setImageResource(errorId);
            return;
        }
        // The tag records which url this view last asked for, so a reply that arrives late for an
        // earlier request can be told apart.
        target.setTag(url);
        loader.executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap fetched = null;
                try {
                    fetched = loader.fetch(url);
                } catch (Exception e) {
                    android.util.Log.w("ImageLoader", "Image not loaded: " + url);
                }
                final Bitmap bitmap = fetched;
                loader.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main handler; if the view was handed another url meanwhile
                        // (a recycled row), this stale result is dropped.
                        if (url.equals(target.getTag())) show(target, bitmap, errorId);
                    }
                });
            }
        });
    }

    private void show(ImageView target, Bitmap bitmap, int fallbackId) {
        if (bitmap == null) {
            if (fallbackId != 0) target.setImageResource(fallbackId);
            return;
        }
        int width = targetWidth;
        int height = targetHeight;
        // An explicit resize always wins; fit only uses the view's size once the view has been
        // laid out with a non-zero width.
        if (fit && width == 0 && target.getWidth() > 0) {
            width = target.getWidth();
            height = target.getHeight();
        }
        // A zero height, for example a view not yet measured tall, skips scaling and keeps the
        // bitmap at its own size.
        if (width > 0 && height > 0) {
            if (centerCrop) {
                // Scales by the larger ratio so the image covers the target, then crops the
                // middle: 200x100 into 100x100 gives scale 1, keeps 200x100 and crops from x 50.
                float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
                // Math.max keeps each side at least the target size when rounding comes out one
                // pixel short, so the crop below stays inside the scaled bitmap.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(width, Math.round(bitmap.getWidth() * scale)),
                        Math.max(height, Math.round(bitmap.getHeight() * scale)), true);
                bitmap = Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2, (scaled.getHeight() - height) / 2, width, height);
            } else {
                // Without centerCrop the bitmap is stretched to exactly width by height, and its
                // aspect ratio is not kept.
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
        }
        for (ImageLoader.Transformation transformation : transformations) bitmap = transformation.transform(bitmap);
        target.setImageBitmap(bitmap);
    }
}
