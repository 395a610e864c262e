/*
 * Creates executor threads with a fixed priority and daemon flag, each named from the prefix plus
 * a counter starting at 1, so "io" gives io-1, io-2 and so on. The shorter constructors default to
 * NORM_PRIORITY and non-daemon.
 */
package com.soldavan.player;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {
    private final String name;
    private final int priority;
    private boolean daemon;
    /**
     * Atomic, so concurrent newThread calls never get the same number.
     */
    protected final AtomicInteger id = new AtomicInteger(1);

    public PriorityThreadFactory(String name, int priority, boolean daemon) {
        this.name = name;
        this.priority = priority;
        this.daemon = daemon;
    }

    public PriorityThreadFactory(String name) {
        this(name, Thread.NORM_PRIORITY);
    }

    public PriorityThreadFactory(String name, int priority) {
        this(name, priority, false);
    }
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + id.getAndIncrement());
        thread.setPriority(priority);
        thread.setDaemon(daemon);
        return thread;
    }
}
