/*
 * Rebuilds a ParcelModels.Label by reading fields from the parcel until the position returned by
 * readObjectEnd. Each field header's id selects the target: 2 and 3 are the two strings, 4 is the
 * int, and other ids are skipped. Fields absent from the parcel stay null or zero. checkAtEnd is
 * then called with the end position before the label is built.
 */
package garteto;

import android.os.Parcel;
import android.os.Parcelable;

public final class LabelParcelCreator implements Parcelable.Creator
{
    
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        String secondText = null;
        int number = 0;
        final int end = ParcelReader.readObjectEnd(parcel);
        String firstText = null;
        while (parcel.dataPosition() < end) {
            final int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                // Skipping unknown ids lets parcels that carry extra fields still be read.
                default: {
                    ParcelReader.skipField(parcel, header);
                    continue;
                }
                case 2: {
                    firstText = ParcelReader.readString(parcel, header);
                    continue;
                }
                case 3: {
                    secondText = ParcelReader.readString(parcel, header);
                    continue;
                }
                case 4: {
                    number = ParcelReader.readInt(parcel, header);
                }
            }
        }
        ParcelReader.checkAtEnd(parcel, end);
        return new ParcelModels.Label(firstText, secondText, number);
    }
    
    @Override
    public final Object[] newArray(final int size) {
        // Sized array of labels, as Parcelable.Creator requires.
        return new ParcelModels.Label[size];
    }
}
