/*
 * A plain serializable record of a category's id, name and flag, defaulting to zero and empty.
 */
package garteto;

import java.io.Serializable;

/** A kind of inbox message the user can unsubscribe from. */
public class InboxCategory implements Serializable {
    public long categoryid = 0;
    public String name = "";
    /** 1: the user does not want these messages. */
    public int unsubscribed = 0;
}
