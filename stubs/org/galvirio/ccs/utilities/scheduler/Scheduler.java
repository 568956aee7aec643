/*
 * Stand-in for the framework's Scheduler: a named pool of threads that runs delayed tasks.
 */
package org.galvirio.ccs.utilities.scheduler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a fixed number of daemon threads named after the scheduler.
 */
public class Scheduler {

    private final ScheduledThreadPoolExecutor executor;

    public Scheduler(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        executor = new ScheduledThreadPoolExecutor(threads, r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return executor.schedule(task, delay, unit);
    }

    public void shutdown() {
        executor.shutdown();
    }
}
