package com.soldavan.player;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed pool for the player's background tasks whose execute() waits for room in the queue
 * instead of rejecting a task when the queue is full.
 */
public class BlockingThreadPoolExecutor extends ThreadPoolExecutor {
    private static final int POOL_SIZE = 4;
    private static final int QUEUE_SIZE = 64;

    public BlockingThreadPoolExecutor() {
        super(POOL_SIZE, POOL_SIZE, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(QUEUE_SIZE),
                new PriorityThreadFactory("player-task", Thread.NORM_PRIORITY, true),
                (task, executor) -> {
                    if (executor.isShutdown()) throw new RejectedExecutionException("executor shut down");
                    try {
                        executor.getQueue().put(task);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RejectedExecutionException(e);
                    }
                });
        allowCoreThreadTimeOut(true);
    }
}
