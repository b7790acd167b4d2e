package garteto;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Operations on a message type T and its builder B: adding fields, merging, reading, sizing and
 * writing.
 */
public abstract class MessageSchema<T, B> {

    public abstract void addLengthDelimited(B b, int i, ByteString data);

    public abstract void addVarint(B b, int i, long j);

    public abstract void markImmutable(Object obj);

    public abstract T mergeFrom(T t, T t2);

    public abstract T getFromMessage(Object obj);

    public abstract void readFrom(T t, FieldStream stream) throws InvalidProtocolBufferException.InvalidWireTypeException;


    public abstract B newBuilder();


    public abstract void setBuilderFromMessage(Object obj, B b);

    public abstract void setFieldValue(Object obj, T t);

    public abstract int getSerializedSize(T t2);

    public abstract int getSerializedSizeAsMessageSet(T t);

    public abstract void writeTo(T t, FieldStream stream) throws InvalidProtocolBufferException.InvalidWireTypeException;
}
