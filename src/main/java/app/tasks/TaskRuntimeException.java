package app.tasks;

/**
 * Unchecked exception that wraps a throwable, keeping it as the cause.
 */
public class TaskRuntimeException extends RuntimeException {
    public TaskRuntimeException(Throwable th) {
        super(th);
    }
}
