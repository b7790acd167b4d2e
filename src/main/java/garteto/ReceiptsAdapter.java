/*
 * Lists past orders through RowListAdapter; each row looks up the order's location by id and
 * formats the order time and total.
 */
package garteto;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The past orders on the receipts screen: number and location, when it was ordered, the total.
 */
public class ReceiptsAdapter extends RowListAdapter<Order>
{
	public ReceiptsAdapter(Context c, ArrayList<Order> orders)
	{
		super(c, orders);
	}

	@Override
	public void bindRow(Order order, TextView title, TextView details, TextView amount, View divider)
	{
		Location2 location = LocationRepository.getLocation(order.locationid);
		// The location name is added only when the location is still known, e.g. "#57 Grill",
		// otherwise just "#57".
		title.setText("#" + order.getOrderNumberString() + (location != null ? " " + location.name : ""));
		details.setText(Utilities.formatDateTimeDisplay(order.order_datetime));
		// Order totals are in cents, like receipt amounts.
		amount.setText(Utilities.formatCents(order.total));
	}
}
