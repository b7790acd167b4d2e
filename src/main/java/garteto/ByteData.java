package garteto;

/**
 * The bytes of a length-delimited field, as MessageSchema.addLengthDelimited takes them.
 */
public class ByteData {
}
