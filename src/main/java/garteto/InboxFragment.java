/*
 * Fills the tab's list from AppMediator's messages each time showList runs, with a new adapter
 * each time. onResume asks the server for the inbox again. When the refresh broadcast named in the
 * constructor arrives, the list is redrawn and the listener is told. The listener is reached only
 * when it is non-null. Taps pass the message's inboxid to the listener.
 */
package garteto;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import java.util.List;

/**
 * The INBOX tab: the user's inbox messages from the server, unread ones in bold. A tap opens the
 * message through the host.
 */
public class InboxFragment extends HomeTabFragment<InboxFragment.InboxListener> {

    public InboxFragment() {
        // Passes HomeTabFragment the listener type, the empty-list text and the broadcast action
        // that triggers onRefreshBroadcast.
        super(InboxListener.class, "No messages", "notification_mediator_messages_updated");
    }

    @Override
    public void onRefreshBroadcast() {
        showList();
        // The list is rebuilt before the listener hears of the update, so the host sees the same
        // messages the tab shows.
        if (listener != null) listener.onInboxUpdated();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        InboxMessage message = (InboxMessage) parent.getItemAtPosition(position);
        if (listener != null) listener.onInboxMessageRequested(message.inboxid);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new request on every resume, with a null argument to ServerApi; the reply reaches this
        // tab through the refresh broadcast.
        new ServerApi(null).getInboxMessages();
    }

    @Override
    public void showList() {
        // Before the view exists listView is null, so a broadcast arriving early does nothing.
        if (listView == null) return;
        final List<InboxMessage> messages = AppMediator.getInstance().getMessages();
        emptyTextView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setAdapter(new ArrayAdapter<InboxMessage>(getContext(), R.layout.home_list_row, R.id.titleTextView, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                InboxMessage message = messages.get(position);
                TextView title = row.findViewById(R.id.titleTextView);
                title.setText(message.title);
                // Both typeface and subtitle are set on every bind, so a recycled row that showed
                // an unread message is reset for a read one.
                title.setTypeface(null, message.is_opened == 0 ? Typeface.BOLD : Typeface.NORMAL);
                ((TextView) row.findViewById(R.id.subtitleTextView)).setText(message.is_opened == 0 ? "New" : "");
                return row;
            }
        });
    }

    public interface InboxListener {
        void onInboxUpdated();
        void onInboxMessageRequested(long inboxId);
    }
}
