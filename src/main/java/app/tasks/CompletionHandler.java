/*
 * Internal callback for a completed task, implemented by CompletionForwarder and queued by
 * ListenerQueue.
 */
package app.tasks;

interface CompletionHandler {
    void onComplete(Task task);
}
