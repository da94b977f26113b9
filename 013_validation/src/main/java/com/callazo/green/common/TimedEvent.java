package com.callazo.green.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Work to be done once at a later time. Scheduled events wait in one queue, ordered by the time
 * they are due; a daemon thread runs each when its time comes (events due at the same time run in
 * the order they were scheduled). An event is in the queue at most once: scheduling it again
 * moves it.
 */
public abstract class TimedEvent implements Runnable {
    /** Due time to the event, or to a List of the events due at that time. */
    private static final SortedMap<Date, Object> queue = new TreeMap<Date, Object>();
    private static Thread runner;

    private Date due;

    /** The name shown in the list of timed events. */
    public String getName() {
        return getClass().getName();
    }

    /** Runs the event the given number of seconds from now, instead of when it was due before. */
    public void schedule(int seconds) {
        synchronized (queue) {
            remove();
            due = new Date(System.currentTimeMillis() + seconds * 1000L);
            Object present = queue.get(due);
            if (present == null)
                queue.put(due, this);
            else if (present instanceof List) {
                @SuppressWarnings("unchecked")
                List<TimedEvent> list = (List<TimedEvent>) present;
                list.add(this);
            } else {
                List<TimedEvent> list = new ArrayList<TimedEvent>();
                list.add((TimedEvent) present);
                list.add(this);
                queue.put(due, list);
            }
            if (runner == null) {
                runner = new Thread(TimedEvent::runQueue, "timed events");
                runner.setDaemon(true);
                runner.start();
            }
            queue.notifyAll();
        }
    }

    /** Takes the event out of the queue; nothing happens when it is not in it. */
    public void unschedule() {
        synchronized (queue) {
            remove();
        }
    }

    /** Whether the event waits in the queue. */
    public boolean isScheduled() {
        synchronized (queue) {
            return due != null;
        }
    }

    /** A copy of the queue: due time to an event, or to a List of the events due then. */
    public static SortedMap<Date, Object> getPriorityQueue() {
        synchronized (queue) {
            SortedMap<Date, Object> copy = new TreeMap<Date, Object>();
            for (Map.Entry<Date, Object> entry : queue.entrySet())
                copy.put(entry.getKey(), entry.getValue() instanceof List ? new ArrayList<Object>((List<?>) entry.getValue()) : entry.getValue());
            return copy;
        }
    }

    private void remove() {
        if (due == null)
            return;
        Object present = queue.get(due);
        if (present == this)
            queue.remove(due);
        else if (present instanceof List) {
            List<?> list = (List<?>) present;
            list.remove(this);
            if (list.size() == 1)
                queue.put(due, list.get(0));
            else if (list.isEmpty())
                queue.remove(due);
        }
        due = null;
    }

    private static void runQueue() {
        while (true) {
            List<TimedEvent> dueNow = new ArrayList<TimedEvent>();
            synchronized (queue) {
                try {
                    if (queue.isEmpty()) {
                        queue.wait();
                        continue;
                    }
                    long wait = queue.firstKey().getTime() - System.currentTimeMillis();
                    if (wait > 0) {
                        queue.wait(wait);
                        continue;
                    }
                } catch (InterruptedException e) {
                    return;
                }
                Object first = queue.get(queue.firstKey());
                if (first instanceof List) {
                    for (Object event : (List<?>) first)
                        dueNow.add((TimedEvent) event);
                } else
                    dueNow.add((TimedEvent) first);
                for (TimedEvent event : dueNow)
                    event.remove();
            }
            for (TimedEvent event : dueNow) {
                try {
                    event.run();
                } catch (RuntimeException e) {
                    CJProduct.logFault("Timed event " + event.getName() + " failed", e);
                }
            }
        }
    }
}
