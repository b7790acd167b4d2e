/*
 * Holds one selectable answer of a checkout box: boxid ties it to its box and choiceid identifies
 * it among that box's choices.
 */
package garteto;

import java.io.Serializable;

/** A choice of a checkout box (e.g. "Utensils: yes"). */
public class CheckoutSelectChoice implements Serializable {
    public long choiceid = 0;
    public long boxid = 0;
    public String name = "";
    public int is_default = 0;
}
