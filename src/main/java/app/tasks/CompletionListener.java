/*
 * Public callback that CompletionForwarder invokes with the completed task.
 */
package app.tasks;

public interface CompletionListener {
    void onComplete(Task task);
}
