/*
 * Abstract operations over two types, T for the stored fields and B for their builder. They cover
 * building, adding varints, merging, sizing, writing and freezing, plus attaching fields to or
 * reading them from a message.
 */
package garteto;

public abstract class UnknownFieldSchema<T, B>
{
    public abstract void addVarint(B builder, int number, long value);
    
    public abstract int getSerializedSize(T fields);
    
    public abstract int getSerializedSizeAsMessageSet(T fields);
    
    public abstract T merge(T destination, T source);
    
    public abstract B newBuilder();
    
    public abstract void setToMessage(Object message, T fields);
    
    public abstract void writeTo(T fields, FieldWriter writer);
    
    public abstract void makeImmutable(Object message);
    
    public abstract T getFromMessage(Object message);
}
