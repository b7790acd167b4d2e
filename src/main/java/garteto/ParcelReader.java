/*
 * Helpers a Parcelable creator calls in a fixed order: readObjectEnd first, then readFieldHeader
 * and getFieldId for each field, then readString, readInt or skipField to consume it, and
 * checkAtEnd last. The only state is the parcel's own position, which each call moves forward.
 */
package garteto;

import android.os.BadParcelableException;
import android.os.Parcel;

/**
 * Reads an object written into a Parcel as a run of fields. The object and each field start with a
 * header int: the field id in its low 16 bits, the byte length of what follows in its high 16
 * bits; a length of 0xFFFF means the length follows as an int of its own.
 */
public final class ParcelReader {
    private ParcelReader() {
    }

    /** Reads the object's header and returns the position where the object ends. */
    public static int readObjectEnd(Parcel parcel) {
        // The object's header has the same layout as a field header; its id part is not used.
        int size = readSize(parcel, readFieldHeader(parcel));
        int start = parcel.dataPosition();
        int end = start + size;
        // end < start catches int overflow from a huge size; end past dataSize catches a size
        // longer than the data, e.g. start 40 and size 80 in a 100-byte parcel gives end 120 and
        // throws.
        if (end < start || end > parcel.dataSize()) {
            throw new BadParcelableException("Object size " + size + " at " + start + " exceeds the parcel");
        }
        return end;
    }

    public static int readFieldHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        // Header 0x00080003 gives id 3, and readSize takes its length as 8.
        return header & 0xFFFF;
    }

    public static void skipField(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        // Moves past the declared length without reading it, so unknown field ids can be passed
        // over.
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static String readString(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        // A zero length gives null without reading any data.
        if (size == 0) {
            return null;
        }
        String value = parcel.readString();
        // Moves to start plus size after readString, so padding or extra bytes inside the field
        // are skipped.
        parcel.setDataPosition(start + size);
        return value;
    }

    public static int readInt(Parcel parcel, int header) {
        // Called for its effect on the position: with a 0xFFFF length it consumes the extra length
        // int before the value.
        readSize(parcel, header);
        return parcel.readInt();
    }

    /** Fails unless reading stopped exactly at the object's end. */
    public static void checkAtEnd(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new BadParcelableException("Read up to " + parcel.dataPosition() + ", object ends at " + end);
        }
    }

    private static int readSize(Parcel parcel, int header) {
        // The unsigned shift keeps the top bits from being sign-extended, so header 0xFFFF0005
        // gives 0xFFFF, not -1.
        int size = header >>> 16;
        return size == 0xFFFF ? parcel.readInt() : size;
    }
}
