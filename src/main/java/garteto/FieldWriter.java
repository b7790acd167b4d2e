package garteto;

/**
 * The writer of encoded fields that UnknownFieldSchema.writeTo writes a field set to.
 */
public interface FieldWriter {
}
