/*
 * Owns one TaskImpl and exposes it as a Task, completing it by passing results and exceptions on
 * to that task.
 */
package app.tasks;

public class TaskCompletionSource {
    private final TaskImpl task = new TaskImpl();

    public Task getTask() {
        return this.task;
    }

    public void setResult(Object obj) {
        this.task.setResultValue(obj);
    }

    public boolean trySetException(Exception exc) {
        return this.task.setException(exc);
    }

    public boolean trySetResult(Object obj) {
        return this.task.trySetResultValue(obj);
    }
}
