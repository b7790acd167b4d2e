/*
 * Holds one push message for the notification history, as filled from the server's "reminders"
 * list.
 */
package garteto;

import java.io.Serializable;

/** A push message the user received, for the notification history. */
public class Reminder implements Serializable {
    public String title = "";
    public String body = "";
    /** "yyyy-MM-dd HH:mm:ss". */
    public String sent_datetime = "";
}
