/*
 * Handler bound to the given Looper, so its messages run on that looper's thread.
 */
package garteto;

import android.os.Handler;
import android.os.Looper;

public final class LooperHandler extends Handler {
    public LooperHandler(Looper looper) {
        super(looper);
    }
}
