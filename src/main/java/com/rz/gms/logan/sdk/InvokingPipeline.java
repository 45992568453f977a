/*
 * Connect owns one, named reconnect, so its attempts never overlap. queueEvent without a delay
 * schedules at 0 ms.
 */
package com.rz.gms.logan.sdk;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One worker thread that runs its actions in order, each at its time; after quit nothing more runs.
 */
public class InvokingPipeline {
    public interface Action {
        void run();
    }

    private final ScheduledExecutorService executor;

    public InvokingPipeline(final String name) {
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            // A daemon thread does not keep the JVM running.
            thread.setDaemon(true);
            return thread;
        });
    }

    public void queueEvent(Action action) {
        queueEvent(action, 0);
    }

    public synchronized void queueEvent(Action action, long delayMs) {
        // Synchronized with quit, so no action is scheduled on a shut-down executor, which would
        // throw RejectedExecutionException.
        if (!executor.isShutdown()) {
            executor.schedule(action::run, delayMs, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void quit() {
        executor.shutdownNow();
    }
}
