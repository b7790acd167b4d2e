package garteto;

/**
 * A message field used as a key of a FieldMap, ordered by its field number.
 */
public interface FieldDescriptor<T> extends Comparable<T> {
}
