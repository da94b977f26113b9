package com.callazo.green.common.service;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads as the default factory does, named after their pool ("name-1", "name-2"...), so
 * thread dumps tell what they work for.
 */
public class NamedDefaultThreadFactory implements ThreadFactory {
    private final ThreadFactory factory = Executors.defaultThreadFactory();
    private final AtomicInteger count = new AtomicInteger();
    private final String name;

    public NamedDefaultThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = factory.newThread(r);
        thread.setName(name + "-" + count.incrementAndGet());
        return thread;
    }
}
