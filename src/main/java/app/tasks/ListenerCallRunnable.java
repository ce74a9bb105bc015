/*
 * Delivers one task to a CompletionForwarder's listener when the executor runs it, first checking
 * under the forwarder's lock that the listener is still set, and holding that lock during the
 * call.
 */
package app.tasks;

final class ListenerCallRunnable implements Runnable {
    final CompletionForwarder owner;
    final Task task;

    ListenerCallRunnable(CompletionForwarder completionForwarder, Task task) {
        this.owner = completionForwarder;
        this.task = task;
    }

    public final void run() {
        synchronized (this.owner.lock) {
            CompletionForwarder completionForwarder = this.owner;
            if (completionForwarder.listener != null) {
                completionForwarder.listener.onComplete(this.task);
            }
        }
    }
}
