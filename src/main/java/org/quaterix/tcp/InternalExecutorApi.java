package org.quaterix.tcp;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * The shared pool. A task's thread carries the given name while the task runs.
 */
public interface InternalExecutorApi {

    <T> Future<T> submit(Callable<T> task, String name);

    /**
     * @param logMark the log mark (MDC "MARK") of the task's thread
     * @param logLifecycle log the task's start and end, and an exception that ends it
     */
    Future<?> submit(Runnable task, String name, String logMark, boolean logLifecycle);

    Executor getPool();
}
