/*
 * Collects completion handlers and gives a task to each in first-in order. Only one thread drains
 * at a time, and the lock is held only around queue access, so handlers run unlocked.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class ListenerQueue {
    private boolean dispatching;
    private final Object lock = new Object();
    private Queue queue;

    public final void enqueue(CompletionHandler completionHandler) {
        synchronized (this.lock) {
            if (this.queue == null) {
                this.queue = new ArrayDeque();
            }
            this.queue.add(completionHandler);
        }
    }

    public final void drain(Task task) {
        CompletionHandler completionHandler;
        // Only one caller drains the queue at a time
        synchronized (this.lock) {
            // A null queue means nothing was ever enqueued; a drain already running picks up
            // handlers added meanwhile, since it loops until poll returns null.
            if (this.queue == null || this.dispatching) {
                return;
            }
            this.dispatching = true;
        }
        while (true) {
            synchronized (this.lock) {
                completionHandler = (CompletionHandler) this.queue.poll();
                if (completionHandler == null) {
                    // Clearing the flag in the same locked block as the empty poll lets the next
                    // drain start without missing a handler.
                    this.dispatching = false;
                    return;
                }
            }
            completionHandler.onComplete(task);
        }
    }
}
