/*
 * Holds a single completion under a lock, where the first of setResultValue, trySetResultValue or
 * setException to reach finish records the outcome. Later attempts return false, except
 * setResultValue, which throws. Listeners are queued with their executor, and finish drains the
 * queue after releasing the lock. A listener added after completion triggers its own drain.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class TaskImpl extends Task {
    private final Object lock = new Object();
    private final ListenerQueue listeners = new ListenerQueue();
    private boolean complete;
    private Object result;
    private Exception exception;

    @Override
    public final boolean isComplete() {
        synchronized (this.lock) {
            return this.complete;
        }
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (this.lock) {
            // trySetResultValue(null) still counts as success with a null result.
            return this.complete && this.exception == null;
        }
    }

    /**
     * Nothing cancels a task of this library.
     */
    @Override
    public final boolean isCanceled() {
        return false;
    }

    @Override
    public final Object getResult() {
        synchronized (this.lock) {
            if (!this.complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (this.exception != null) {
                throw new TaskRuntimeException(this.exception);
            }
            return this.result;
        }
    }

    @Override
    public final Exception getException() {
        synchronized (this.lock) {
            return this.exception;
        }
    }

    @Override
    public final Task addOnCompleteListener(Executor executor, CompletionListener listener) {
        // Enqueuing before the check means that if complete is still false here, finish has not
        // drained yet and will see this listener.
        this.listeners.enqueue(new CompletionForwarder(executor, listener));
        // Completion drained the queue already; drain the newcomer here.
        if (isComplete()) {
            this.listeners.drain(this);
        }
        return this;
    }

    public final void setResultValue(Object obj) {
        if (!trySetResultValue(obj)) {
            throw TaskStateException.create(this);
        }
    }

    public final boolean trySetResultValue(Object obj) {
        return finish(obj, null);
    }

    /**
     * A null exception completes the task as successful.
     */
    public final boolean setException(Exception exc) {
        return finish(null, exc);
    }

    private boolean finish(Object obj, Exception exc) {
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.result = obj;
            this.exception = exc;
        }
        // Runs outside the lock, after complete is true, so listeners read the final values.
        this.listeners.drain(this);
        return true;
    }
}
