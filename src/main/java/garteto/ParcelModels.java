/*
 * Namespace for the value types that parcel reading produces; the private constructor keeps it
 * from being instantiated.
 */
package garteto;

/**
 * Values read from parcels by the app's Parcelable creators.
 */
public final class ParcelModels {
    private ParcelModels() {
    }

    /** A label of two texts and a number, read by LabelParcelCreator. */
    public static class Label {
        public final String firstText;
        public final String secondText;
        public final int number;

        /**
         * Stores the three values as given; the fields are final, so a Label doesn't change once
         * read.
         */
        public Label(String firstText, String secondText, int number) {
            this.firstText = firstText;
            this.secondText = secondText;
            this.number = number;
        }
    }
}
