package com.callazo.green.serviceframework;

import com.callazo.green.common.ConditionWaiter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The worker threads of a service. The threshold waiter holds one unit per thread: a job takes
 * one while it runs, so its predicate value is the number of threads free and its counts the jobs
 * started and finished.
 */
public class ProcessorExecutorService {
    private final ThreadPoolExecutor executor;
    private final ConditionWaiter.ResourceWaiter thresholdWaiter;

    ProcessorExecutorService(String name, int threads) {
        thresholdWaiter = new ConditionWaiter.ResourceWaiter(threads);
        executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                r -> {
                    Thread t = new Thread(r, name + " worker");
                    t.setDaemon(true);
                    return t;
                });
        executor.allowCoreThreadTimeOut(true);
    }

    void execute(Runnable job) {
        executor.execute(() -> {
            try {
                thresholdWaiter.acquire();
            } catch (InterruptedException e) {
                return;
            }
            try {
                job.run();
            } finally {
                thresholdWaiter.free();
            }
        });
    }

    int getActiveCount() {
        return executor.getActiveCount();
    }

    int getNumberOfThreads() {
        return executor.getMaximumPoolSize();
    }

    boolean isShutdown() {
        return executor.isShutdown();
    }

    void shutdownNow() {
        executor.shutdownNow();
    }

    public ConditionWaiter.ResourceWaiter getThresholdWaiter() {
        return thresholdWaiter;
    }
}
