/*
 * Holds a prize draw and orders contests by end time, then by id.
 */
package garteto;

import java.io.Serializable;

/** A prize draw the user enters with points. */
public class Contest implements Serializable, Comparable<Contest> {

    public long contestid = 0;
    public String title = "";
    public String description = "";
    public int points_per_entry = 0;
    public int user_entry_count = 0;
    /** Entries left before the contest is full. */
    public int entries_remaining = 0;
    public int is_contest_full = 0;
    public int is_contest_awarded = 0;
    /** "yyyy-MM-dd HH:mm:ss". */
    public String end_datetime = "";

    /** Fewest entries left first. */
    public int compareRemaining(Contest other) {
        return Integer.compare(entries_remaining, other.entries_remaining);
    }

    /** Earliest end first. */
    public int compareDate(Contest other) {
        // Compares the datetime texts: the fixed-width "yyyy-MM-dd HH:mm:ss" form makes text order
        // match time order. String.valueOf turns null into "null" instead of throwing.
        return String.valueOf(end_datetime).compareTo(String.valueOf(other.end_datetime));
    }

    /** By end, then by id. */
    @Override
    public int compareTo(Contest other) {
        int c = compareDate(other);
        // The id tiebreak keeps two contests with the same end from comparing equal.
        return c != 0 ? c : Long.compare(contestid, other.contestid);
    }
}
