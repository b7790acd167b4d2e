package garteto;

import java.io.IOException;

/**
 * Errors of the encoded message format.
 */
public final class ProtoErrors {
    private ProtoErrors() {
    }

    /**
     * Thrown when an encoded field has a wire type that does not fit it.
     */
    public static class WireException extends IOException {
    }
}
