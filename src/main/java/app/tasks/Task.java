package app.tasks;

import java.util.concurrent.Executor;

/**
 * The result of an asynchronous operation, completed by a TaskCompletionSource.
 */
public abstract class Task {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract boolean isCanceled();

    public abstract Object getResult();

    public abstract Exception getException();

    /**
     * Calls the listener once the task completes, on the given executor; at once if already
     * complete.
     */
    public abstract Task addOnCompleteListener(Executor executor, CompletionListener listener);

    public Task addOnCompleteListener(CompletionListener listener) {
        return addOnCompleteListener(TaskExecutors.mainThreadExecutor, listener);
    }
}
