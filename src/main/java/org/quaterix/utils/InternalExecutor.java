/*
 * Runs tasks on a ScheduledThreadPoolExecutor with threadCount core threads. The Callable submit
 * renames the worker thread for the task's run and restores the old name afterwards. The Runnable
 * submit wraps the task into such a Callable. Before the task runs it puts the log mark in the
 * MDC, and it can log start, failure and end. It clears the mark when the task ends.
 */
package org.quaterix.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.quaterix.tcp.InternalExecutorApi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The shared fixed pool of threadCount threads.
 */
public class InternalExecutor implements InternalExecutorApi {

    private static final Logger LOG = LoggerFactory.getLogger(InternalExecutor.class);

    private final ScheduledExecutorService pool;

    public InternalExecutor(int threadCount) {
        pool = new ScheduledThreadPoolExecutor(threadCount);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task, String name) {
        return pool.submit(() -> {
            String oldName = Thread.currentThread().getName();
            Thread.currentThread().setName(name);
            try {
                return task.call();
            } finally {
                // Restored in finally, so a pooled thread does not keep one task's name into the
                // next task.
                Thread.currentThread().setName(oldName);
            }
        });
    }

    @Override
    public Future<?> submit(Runnable task, String name, String logMark, boolean logLifecycle) {
        return submit(() -> {
            if (logMark != null) {
                MDC.put("MARK", logMark);
            }
            if (logLifecycle) {
                LOG.debug("Task {} started", name);
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                if (logLifecycle) {
                    LOG.error("Task {} failed", name, e);
                }
                // Rethrown so Future.get reports the failure as an ExecutionException; the log
                // line only adds a record of it.
                throw e;
            } finally {
                if (logLifecycle) {
                    LOG.debug("Task {} finished", name);
                }
                // Removed even when no mark was put, so a pooled thread never carries an earlier
                // task's mark into the next task.
                MDC.remove("MARK");
            }
            return null;
        }, name);
    }

    public Future<?> submit(Runnable task, String name, boolean logLifecycle) {
        return submit(task, name, null, logLifecycle);
    }

    @Override
    public ScheduledExecutorService getPool() {
        return pool;
    }
}
