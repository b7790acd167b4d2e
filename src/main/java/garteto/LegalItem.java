/*
 * Holds a legal row's title and id as public fields, both set by the constructor.
 */
package garteto;

import java.io.Serializable;

/** A row of the legal list: its title and its LegalLink ordinal. */
public class LegalItem implements Serializable {

    public String title;
    public int id;

    public LegalItem(String title, int id) {
        this.title = title;
        this.id = id;
    }
}
