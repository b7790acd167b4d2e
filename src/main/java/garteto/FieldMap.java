/*
 * A SmallSortedMap with field-descriptor keys and Object values, sized by arraySize.
 */
package garteto;

/**
 * A SmallSortedMap keyed by field descriptors, made by SmallSortedMap.newFieldMap.
 */
public class FieldMap<F extends FieldDescriptor<F>> extends SmallSortedMap<F, Object> {
    public FieldMap(int arraySize) {
        super(arraySize);
    }
}
