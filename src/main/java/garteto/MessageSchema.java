/*
 * Declares the operations a schema supplies for a message type T and its builder type B: creating
 * and filling builders, merging messages, reading and writing them through a FieldStream, sizing
 * them in plain and message-set form, and adding raw varint or length-delimited fields by field
 * number.
 */
package garteto;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

public abstract class MessageSchema<T, B> {

    public abstract void addLengthDelimited(B builder, int number, ByteString data);

    public abstract void addVarint(B builder, int number, long value);

    public abstract void markImmutable(Object message);

    public abstract T mergeFrom(T message, T other);

    public abstract T getFromMessage(Object message);

    public abstract void readFrom(T message, FieldStream stream) throws InvalidProtocolBufferException.InvalidWireTypeException;


    public abstract B newBuilder();


    public abstract void setBuilderFromMessage(Object message, B builder);

    public abstract void setFieldValue(Object message, T value);

    public abstract int getSerializedSize(T message);

    public abstract int getSerializedSizeAsMessageSet(T message);

    public abstract void writeTo(T message, FieldStream stream) throws InvalidProtocolBufferException.InvalidWireTypeException;
}
