package garteto;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play services client (this machine has no Play services): connect()
 * reports the connection on the main thread, as the real one does once connected. Its connection
 * callbacks are garteto.ConnectionListener.
 */
public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionListener> callbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionListener listener) {
            callbacks.add(listener);
            return this;
        }

        /**
         * Drops the listener, and connect never fails, so onConnectionFailed is never called,
         * unlike the Play services client.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }

    private final List<ConnectionListener> callbacks;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(List<ConnectionListener> callbacks) {
        this.callbacks = callbacks;
    }

    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) return;
                connected = true;
                for (ConnectionListener listener : callbacks) listener.onConnected(null);
            }
        });
    }

    /** Closes the connection; a connect still pending reports nothing. */
    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
