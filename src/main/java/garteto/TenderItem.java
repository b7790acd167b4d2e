/*
 * Carries one tender type string, which TenderAdapter shows as a row's text.
 */
package garteto;

import java.io.Serializable;

/** A row of the tender list: one tender type. */
public class TenderItem implements Serializable {

    public String type;

    public TenderItem(String type) {
        this.type = type;
    }
}
