/*
 * Callbacks that get a Bundle hint on connection and an int cause on suspension.
 */
package garteto;

import android.os.Bundle;

public interface ConnectionListener
{
    void onConnected(Bundle connectionHint);
    
    void onConnectionSuspended(int cause);
}
