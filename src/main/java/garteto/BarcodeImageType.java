/*
 * An enum with a single constant, so any switch over it has only the GIF case.
 */
package garteto;

/** Image formats a QrCodeBuilder code can be written in. */
public enum BarcodeImageType {
    GIF
}
