/*
 * Forwards a task's completion to a listener on a given executor and skips dispatch when no
 * listener is set; ListenerCallRunnable repeats that null check under the same lock when it runs.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class CompletionForwarder implements CompletionHandler {
    private final Executor executor;
    final Object lock = new Object();
    CompletionListener listener;

    public CompletionForwarder(Executor executor, CompletionListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task task) {
        synchronized (this.lock) {
            if (this.listener == null) {
                return;
            }
        }
        // The listener is invoked on the executor, outside the lock
        this.executor.execute(new ListenerCallRunnable(this, task));
    }
}
