/*
 * Makes a grey, half-transparent copy of a bitmap for ImageLoader, using a zero-saturation colour
 * matrix drawn through a Paint.
 */
package garteto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/** An ImageLoader transformation that greys a picture out (a closed location's icon). */
public class ImageTransformation implements ImageLoader.Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // A new ARGB_8888 bitmap of the same size, so the source bitmap is left as it was.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        // 128 of 255 draws the pixels at about half opacity over the transparent output.
        paint.setAlpha(128);
        new Canvas(output).drawBitmap(source, 0, 0, paint);
        return output;
    }
}
