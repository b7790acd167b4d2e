package garteto;

/**
 * T is a set of unknown fields and B its builder. addVarint writes into a builder; the other
 * methods work on built sets.
 */
public abstract class UnknownFieldSchema<T, B>
{
    public abstract void addVarint(B p0, int p1, long p2);
    
    public abstract int getSerializedSize(T p0);
    
    public abstract int getSerializedSizeAsMessageSet(T p0);
    
    public abstract T merge(T p0, T p1);
    
    public abstract B newBuilder();
    
    public abstract void setToMessage(Object p0, T p1);
    
    public abstract void writeTo(T p0, FieldWriter p1);
    
    public abstract void makeImmutable(Object message);
    
    public abstract T getFromMessage(Object p0);
}
