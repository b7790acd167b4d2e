package garteto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aramark.diningsidekick.R;

import java.util.List;

/**
 * The INBOX tab: the user's inbox messages from the server, unread ones in bold. A tap opens the
 * message through the host.
 */
public class InboxFragment extends Fragment {

    public InboxListener listener;
    public ListView listView;
    public TextView emptyTextView;

    public final BroadcastReceiver messagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showMessages();
            if (listener != null) listener.onInboxUpdated();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InboxListener) {
            listener = (InboxListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement InboxListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_tab_list, container, false);
        listView = view.findViewById(R.id.list);
        emptyTextView = view.findViewById(R.id.emptyTextView);
        emptyTextView.setText("No messages");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                InboxMessage message = (InboxMessage) parent.getItemAtPosition(position);
                if (listener != null) listener.onInboxMessageRequested(message.inboxid);
            }
        });
        ThemeColors.applyTheme(view);
        showMessages();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(messagesReceiver, new IntentFilter("notification_mediator_messages_updated"));
        new ServerApi(null).getInboxMessages();
        showMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messagesReceiver);
    }

    public void showMessages() {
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
