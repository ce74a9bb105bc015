package app.tasks;

import java.util.concurrent.Executor;

/**
 * Shared executors: one runs work inline on the caller, one posts it to the main thread.
 */
public abstract class TaskExecutors {
    static final Executor immediateExecutor = new DirectExecutor();
    public static final Executor mainThreadExecutor = new MainThreadExecutor();
}
