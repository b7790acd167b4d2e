/*
 * Wraps one InboxCategory by reference, so edits made through a row's category change that same
 * object.
 */
package garteto;

import java.io.Serializable;

/** A row of the inbox subscriptions: the category itself, so that toggling it changes the list sent. */
public class SubscriptionItem implements Serializable {

    public InboxCategory category;

    public SubscriptionItem(InboxCategory category) {
        this.category = category;
    }
}
