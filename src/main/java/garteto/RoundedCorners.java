/*
 * Rounds an ImageLoader bitmap onto a new ARGB canvas through a clamped BitmapShader. A
 * margin-inset rounded rectangle is painted with the source's pixels, and for TOP or BOTTOM a
 * plain rectangle is painted over the other half to square those corners again. Pixels outside the
 * shape stay transparent.
 */
package garteto;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/** An ImageLoader transformation that rounds a picture's corners (radius and margin in pixels). */
public class RoundedCorners implements ImageLoader.Transformation {
    /**
     * Which corners stay rounded; the others are squared off.
     */
    public enum Corners { ALL, TOP, BOTTOM }

    private final int radius;
    private final int margin;
    private final Corners corners;

    public RoundedCorners(int radius, int margin) {
        this(radius, margin, Corners.ALL);
    }

    public RoundedCorners(int radius, int margin, Corners corners) {
        this.radius = radius;
        this.margin = margin;
        this.corners = corners;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // ARGB_8888 keeps an alpha channel, so the cut-off corners are transparent.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP repeats edge pixels where the shape reaches past the source, which only happens if
        // the margin is negative.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(output);
        // Inset by margin on every side: a 100 x 80 image with margin 4 is drawn in (4, 4)-(96,
        // 76).
        RectF rect = new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin);
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (corners == Corners.TOP) {
            // Covers the lower half with square corners, e.g. y 40 to 76 for the example above, so
            // only the top corners show rounding.
            canvas.drawRect(margin, rect.centerY(), rect.right, rect.bottom, paint);
        } else if (corners == Corners.BOTTOM) {
            // The mirror case: squares the upper half, so only the bottom corners stay rounded.
            canvas.drawRect(margin, margin, rect.right, rect.centerY(), paint);
        }
        return output;
    }
}
