package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Posts each runnable to a Handler bound to the main looper, so it runs later on the main thread
 * rather than inside execute.
 */
final class MainThreadExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadExecutor() {}

    public final void execute(Runnable runnable) {
        this.handler.post(runnable);
    }
}
