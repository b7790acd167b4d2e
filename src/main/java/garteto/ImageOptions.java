/*
 * Turns a loaded picture into a centred square and draws it with rounded corners through a shader.
 * When borderWidth is above 0 it then strokes a white border on top.
 */
package garteto;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * An ImageLoader transformation for icons and profile pictures: a white border of the given
 * width, and a circle crop when circle is true (else a square with slightly rounded corners).
 */
public class ImageOptions implements ImageLoader.Transformation {
    private final int borderWidth;
    private final boolean circle;

    public ImageOptions(int borderWidth, boolean circle) {
        this.borderWidth = borderWidth;
        this.circle = circle;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Crops the middle square: a 300×200 picture gives size 200, starting at x 50 and y 0.
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = size / 2f;
        // A corner radius of half the side gives a circle; otherwise it is a tenth of the side,
        // for example 20 px on a 200 px square.
        float corner = circle ? r : size / 10f;
        canvas.drawRoundRect(0, 0, size, size, corner, corner, paint);
        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(Color.WHITE);
            border.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so insetting by half its width keeps the whole
            // border inside the bitmap; width 4 draws from 2 to size minus 2.
            float inset = borderWidth / 2f;
            canvas.drawRoundRect(inset, inset, size - inset, size - inset, corner, corner, border);
        }
        return output;
    }
}
