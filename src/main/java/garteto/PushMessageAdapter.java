/*
 * Fills each notification-history row from a Reminder, using RowListAdapter's four views: the
 * title, the message text in the details line, and the send time where other lists show an amount.
 */
package garteto;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The notification history: each message's title, text and when it was sent.
 */
public class PushMessageAdapter extends RowListAdapter<Reminder>
{
	public PushMessageAdapter(Context c, ArrayList<Reminder> messages)
	{
		super(c, messages);
	}

	@Override
	public void bindRow(Reminder message, TextView title, TextView details, TextView amount, View divider)
	{
		title.setText(message.title);
		details.setText(message.body);
		// A message with no send time gets an empty amount view instead of a formatted empty
		// string.
		amount.setText(message.sent_datetime.length() > 0 ? Utilities.formatDateTimeDisplay(message.sent_datetime) : "");
	}
}
