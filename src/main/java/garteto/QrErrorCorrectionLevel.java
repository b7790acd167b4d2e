/*
 * Wraps zxing's error-correction level, so callers of QrCodeBuilder pick one without importing
 * zxing; only M is offered.
 */
package garteto;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/** How much of a QR code may be damaged and still read (M: about 15%). */
public enum QrErrorCorrectionLevel {
    M(ErrorCorrectionLevel.M);

    /**
     * The zxing constant QrCodeBuilder puts into its encode hints.
     */
    final ErrorCorrectionLevel zxingLevel;

    QrErrorCorrectionLevel(ErrorCorrectionLevel zxingLevel) {
        this.zxingLevel = zxingLevel;
    }
}
