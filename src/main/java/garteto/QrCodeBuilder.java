/*
 * Builds a QR code Bitmap from a piece of text in a single pass. fromText fixes the text; the
 * chainable setters change size, error correction and format; toBitmap runs zxing's QRCodeWriter
 * with those settings and copies its module matrix into an ARGB bitmap one pixel at a time. A
 * builder can be reused: each toBitmap call encodes again from the current settings.
 */
package garteto;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a QR code of a text into a Bitmap (zxing encodes it): fromText(..).size(w, h)
 * .errorCorrection(..).toBitmap().
 */
public class QrCodeBuilder {
    private final String text;
    private BarcodeImageType imageType = BarcodeImageType.GIF;
    /**
     * Default size in pixels when size is never called.
     */
    private int width = 250;
    private int height = 250;
    private QrErrorCorrectionLevel errorCorrection = QrErrorCorrectionLevel.M;

    private QrCodeBuilder(String text) {
        this.text = text;
    }

    public static QrCodeBuilder fromText(String text) {
        return new QrCodeBuilder(text);
    }

    /** The image format of the code when it is written out; a Bitmap is the same for each. */
    public QrCodeBuilder format(BarcodeImageType imageType) {
        this.imageType = imageType;
        return this;
    }

    public QrCodeBuilder size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public QrCodeBuilder errorCorrection(QrErrorCorrectionLevel level) {
        this.errorCorrection = level;
        return this;
    }

    /** Black modules on white; null when the text can't be encoded (empty or too long). */
    public Bitmap toBitmap() {
        // EnumMap is the map type zxing's hints use, keyed by the hint enum.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection.zxingLevel);
        // UTF-8 lets text outside Latin-1 be encoded, at the cost of more modules.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        // The matrix's own size is used rather than the requested one, because zxing can return a
        // larger matrix when the code does not fit the requested size.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row-major order, as setPixels expects with stride w: on a 250-wide matrix,
                // module (x 3, y 2) lands at index 2 * 250 + 3 = 503.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
