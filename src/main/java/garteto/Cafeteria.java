/*
 * Holds a dining hall's server fields plus the grouping and sort fields the app sets. Both compare
 * methods return a positive number when this cafeteria should come first, which is the opposite of
 * Comparator's sign convention, so a sort that uses them must swap or negate them.
 * sortCafeteriasByGPS returns a new list ordered by straight-line distance computed with Android's
 * Location.distanceBetween.
 */
package garteto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A dining hall or building of the campus, holding its locations. Serializable: AppMediator writes
 * the cafeteria lists with Java serialization.
 */
public class Cafeteria implements Serializable {

    public int cafeteriaid = 0;
    public String name = "";
    public String address1 = "";
    public String cover_picture_url = "";
    public double latitude = 0;
    public double longitude = 0;
    public int is_hidden = 0;
    public int is_ordering_disabled = 0;
    public int creditcard_payments_allowed = 1;
    public int mealplan_payments_allowed = 1;
    /** Higher first in the home list (FEA_HOME_SORTBYPRIORITY). */
    public int display_priority = 0;

    public ArrayList<Location2> locations = new ArrayList<>();
    /** The locations shown under this cafeteria in the home list; set by the app. */
    public List<Location2> grouped_locations = new ArrayList<>();

    /** Ordinal of ApiUrls.OpenPriority, set by the home list's open-state sort; 0 (open) first. */
    public int open_priority = 0;

    public String getName() {
        // A null name reads as an empty string.
        return name != null ? name : "";
    }

    public String getCoverImageUrl() {
        return cover_picture_url != null ? cover_picture_url : "";
    }

    public void setOpenPriority(ApiUrls.OpenPriority priority) {
        // Stores the ordinal: for example, ofp_closed is stored as 2.
        open_priority = priority.ordinal();
    }

    /** Positive when this cafeteria comes before the other (a lower OpenPriority ordinal). */
    public int compareToOpenPriority(Cafeteria other) {
        // Example: this one is open (0) and the other is closed (2), so the result is 2 − 0 = 2,
        // which is positive.
        return other.open_priority - open_priority;
    }

    /** Positive when this cafeteria comes before the other (a higher display_priority). */
    public int compareToDisplayPriority(Cafeteria other) {
        // Example: display priorities 5 and 3 give 2, so this one comes first.
        return display_priority - other.display_priority;
    }

    /** A copy of the list, nearest cafeteria to (lat, lng) first. */
    public static List<Cafeteria> sortCafeteriasByGPS(List<Cafeteria> list, final double lat, final double lng) {
        // Sorts a copy, so the caller's list keeps its order.
        List<Cafeteria> sorted = new ArrayList<>(list);
        Collections.sort(sorted, new Comparator<Cafeteria>() {
            @Override
            public int compare(Cafeteria a, Cafeteria b) {
                // Distances are recomputed on every comparison rather than cached.
                return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
            }
        });
        return sorted;
    }

    private static double distance(Cafeteria c, double lat, double lng) {
        // distanceBetween writes the distance in metres into the first slot, so a one-element
        // array is enough.
        float[] result = new float[1];
        android.location.Location.distanceBetween(lat, lng, c.latitude, c.longitude, result);
        return result[0];
    }
}
