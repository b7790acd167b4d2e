/*
 * One order line, holding its option groups with their chosen values;
 * Order.putCombosInParentForAllOrders groups lines by matching combo_itemid to orderitemid.
 */
package garteto;

import java.io.Serializable;
import java.util.ArrayList;

/** One line of a placed order. combo_itemid is the parent line's orderitemid for a combo choice, else 0. */
public class OrderItem implements Serializable {
    public long orderitemid = 0;
    public long itemid = 0;
    public long combo_itemid = 0;
    public String name = "";
    public int price_base = 0;
    public ArrayList<OrderItemOption> options = new ArrayList<>();
}
