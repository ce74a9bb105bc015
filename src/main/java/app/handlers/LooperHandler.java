package app.handlers;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler bound to the given looper; MainThreadExecutor posts its runnables through it.
 */
public class LooperHandler extends Handler {
    public LooperHandler(Looper looper) {
        super(looper);
    }
}
