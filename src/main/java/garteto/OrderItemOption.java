/*
 * Pairs an option group's optionid with the values chosen for it, reusing OptionValue.
 */
package garteto;

import java.io.Serializable;
import java.util.ArrayList;

/** An option group of a placed order's line, with the values chosen. */
public class OrderItemOption implements Serializable {
    public long optionid = 0;
    public ArrayList<OptionValue> values = new ArrayList<>();
}
