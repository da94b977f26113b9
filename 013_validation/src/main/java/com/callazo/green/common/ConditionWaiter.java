package com.callazo.green.common;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Waiting for a condition under a lock.
 */
public class ConditionWaiter {
    /**
     * A counted resource: its predicate value is the number of units free. acquire waits until a
     * unit is free and takes it; free gives one back and wakes a waiter. Both are counted. The
     * lock's write lock guards the value (its condition is the wait), its read lock the readings.
     */
    public static class ResourceWaiter {
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        private final Condition freed = lock.writeLock().newCondition();
        private int predicateValue;
        private long acquireCount;
        private long freeCount;

        public ResourceWaiter(int units) {
            predicateValue = units;
        }

        public void acquire() throws InterruptedException {
            lock.writeLock().lock();
            try {
                while (predicateValue <= 0)
                    freed.await();
                predicateValue--;
                acquireCount++;
            } finally {
                lock.writeLock().unlock();
            }
        }

        public void free() {
            lock.writeLock().lock();
            try {
                predicateValue++;
                freeCount++;
                freed.signal();
            } finally {
                lock.writeLock().unlock();
            }
        }

        public ReentrantReadWriteLock getLock() {
            return lock;
        }

        public int getPredicateValue() {
            lock.readLock().lock();
            try {
                return predicateValue;
            } finally {
                lock.readLock().unlock();
            }
        }

        public long getAcquireCount() {
            lock.readLock().lock();
            try {
                return acquireCount;
            } finally {
                lock.readLock().unlock();
            }
        }

        public long getFreeCount() {
            lock.readLock().lock();
            try {
                return freeCount;
            } finally {
                lock.readLock().unlock();
            }
        }
    }
}
