/*
 * Holds one inbox message and offers static look-ups over AppMediator's message list. These run a
 * linear scan each call, and a missing id gives null, false or -1. setSortDateTime copies the
 * message time into the sort key. A "yyyy-MM-dd HH:mm:ss" string sorts as text in time order.
 */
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
        // A null message_datetime gives an empty key, so the sort key itself is never null.
        sort_datetime_string = message_datetime != null ? message_datetime : "";
    }

    public static InboxMessage getInboxMessageFromArray(long inboxid) {
        for (InboxMessage message : AppMediator.getInstance().getMessages()) {
            if (message.inboxid == inboxid) return message;
        }
        return null;
    }

    public static boolean isFirstMessageInArray(long inboxid) {
        java.util.List<InboxMessage> messages = AppMediator.getInstance().getMessages();
        // False for an empty list, and otherwise true only when the first message has this
        // inboxid.
        return !messages.isEmpty() && messages.get(0).inboxid == inboxid;
    }

    /** The position of the message in AppMediator's messages, -1 when it is not there. */
    public static int getPositionInArray(InboxMessage message) {
        // indexOf uses equals, which this class does not override, so only the same object is
        // found, not a copy with the same inboxid.
        return AppMediator.getInstance().getMessages().indexOf(message);
    }
}
