package garteto;

import java.io.Serializable;

/** A message of the user's inbox (an HTML body shown in a web view). */
public class InboxMessage implements Serializable {

    public long inboxid = 0;
    public String title = "";
    public String body = "";
    /** 1 once the user opened it. */
    public int is_opened = 0;
    public int javascript_enabled = 0;
    /** "yyyy-MM-dd HH:mm:ss". */
    public String message_datetime = "";
    /** The key the inbox is sorted on, newest first. */
    public String sort_datetime_string = "";

    public void setSortDateTime() {
        sort_datetime_string = message_datetime != null ? message_datetime : "";
    }
}
