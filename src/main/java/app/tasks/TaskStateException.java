/*
 * Builds the error for a second completion of an already completed task, with the task's exception
 * as the cause and a message saying how the task finished.
 */
package app.tasks;

public final class TaskStateException extends IllegalStateException {
    private TaskStateException(String str, Throwable th) {
        super(str, th);
    }

    public static IllegalStateException create(Task task) {
        if (task.isComplete()) {
            Exception exception = task.getException();
            // Exception is checked before success, so a successful task whose result is 5 gives
            // "Complete with: result 5".
            String concat = "Complete with: ".concat(exception != null ? "failure" : task.isSuccessful() ? "result ".concat(String.valueOf(task.getResult())) : task.isCanceled() ? "cancellation" : "unknown issue");
            return new TaskStateException(concat, exception);
        }
        return new IllegalStateException("DuplicateTaskCompletionException can only be created from completed Task.");
    }
}
