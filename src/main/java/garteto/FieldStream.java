package garteto;

/**
 * The stream of encoded fields that MessageSchema reads a message from and writes it to.
 */
public interface FieldStream {
}
