package com.callazo.green.serviceframework;

import com.callazo.green.common.ConditionWaiter;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A service's queue of waiting requests: a lower priority number is taken first, equal priorities
 * in arrival order. The queue lock guards the requests; the queue event waiter counts the requests
 * put and not yet taken, and a taker waits on it.
 */
public class StrategyQueue {
    private static final class Entry {
        private final CJServiceRequest request;
        private final long sequence;

        private Entry(CJServiceRequest request, long sequence) {
            this.request = request;
            this.sequence = sequence;
        }
    }

    private static final Comparator<Entry> ORDER =
            Comparator.<Entry>comparingInt(e -> e.request.getPriority()).thenComparingLong(e -> e.sequence);

    private final ReentrantReadWriteLock queueLock = new ReentrantReadWriteLock();
    private final ConditionWaiter.ResourceWaiter queueEventWaiter = new ConditionWaiter.ResourceWaiter(0);
    private final PriorityQueue<Entry> queue = new PriorityQueue<Entry>(ORDER);
    private long sequence;
    private int maxSize;
    private Date timeOfMaxSize;

    void put(CJServiceRequest request) {
        queueLock.writeLock().lock();
        try {
            queue.add(new Entry(request, sequence++));
            if (queue.size() > maxSize) {
                maxSize = queue.size();
                timeOfMaxSize = new Date();
            }
        } finally {
            queueLock.writeLock().unlock();
        }
        queueEventWaiter.free();
    }

    /** Waits for a request and takes the first in order. */
    CJServiceRequest take() throws InterruptedException {
        queueEventWaiter.acquire();
        queueLock.writeLock().lock();
        try {
            return queue.poll().request;
        } finally {
            queueLock.writeLock().unlock();
        }
    }

    int size() {
        queueLock.readLock().lock();
        try {
            return queue.size();
        } finally {
            queueLock.readLock().unlock();
        }
    }

    int getMaxSize() {
        queueLock.readLock().lock();
        try {
            return maxSize;
        } finally {
            queueLock.readLock().unlock();
        }
    }

    Date getTimeOfMaxSize() {
        queueLock.readLock().lock();
        try {
            return timeOfMaxSize;
        } finally {
            queueLock.readLock().unlock();
        }
    }

    /** The waiting requests in the order they will be taken. */
    CJServiceRequest[] dump() {
        queueLock.readLock().lock();
        try {
            Entry[] entries = queue.toArray(new Entry[0]);
            Arrays.sort(entries, ORDER);
            CJServiceRequest[] requests = new CJServiceRequest[entries.length];
            for (int i = 0; i < entries.length; i++)
                requests[i] = entries[i].request;
            return requests;
        } finally {
            queueLock.readLock().unlock();
        }
    }

    public ReentrantReadWriteLock getQueueLock() {
        return queueLock;
    }

    public ConditionWaiter.ResourceWaiter getQueueEventWaiter() {
        return queueEventWaiter;
    }
}
