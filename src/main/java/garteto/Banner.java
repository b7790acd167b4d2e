/*
 * Serializable icon-and-label pair; both fields start empty rather than null.
 */
package garteto;

import java.io.Serializable;

/** A labelled icon, such as a dietary restriction of a menu item. icon_url is relative to the server. */
public class Banner implements Serializable {
    public String icon_url = "";
    public String label = "";
}
