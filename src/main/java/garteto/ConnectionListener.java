package garteto;

import android.os.Bundle;

/**
 * Callbacks for when a connection is made or suspended.
 */
public interface ConnectionListener
{
    void onConnected(Bundle p0);
    
    void onConnectionSuspended(int p0);
}
