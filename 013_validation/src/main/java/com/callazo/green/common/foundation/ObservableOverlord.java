package com.callazo.green.common.foundation;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the observers of one kind of event and tells them of it. An observer added "in the event
 * queue" is told on the AWT event thread (the caller waits until it has been told); the others are
 * told on the caller's thread. Observers are told in the order they were added.
 */
public class ObservableOverlord {
    private final List<Object> observers = new ArrayList<Object>();
    private final List<Boolean> inEventQueue = new ArrayList<Boolean>();

    /** Adding an observer again only changes the thread it is told on. */
    public synchronized void addObserver(Object observer, boolean notifyInEventQueue) {
        int index = observers.indexOf(observer);
        if (index >= 0) {
            inEventQueue.set(index, notifyInEventQueue);
        } else {
            observers.add(observer);
            inEventQueue.add(notifyInEventQueue);
        }
    }

    /** Forgets every observer. */
    public synchronized void removeAllObservers() {
        observers.clear();
        inEventQueue.clear();
    }

    public synchronized void removeObserver(Object observer) {
        int index = observers.indexOf(observer);
        if (index >= 0) {
            observers.remove(index);
            inEventQueue.remove(index);
        }
    }

    /**
     * Tells every observer. Observers added or removed while they are told take effect the next
     * time.
     */
    public void notifyObservers(final ObserverNotification notification) {
        List<Object> toNotify;
        List<Boolean> onEventThread;
        synchronized (this) {
            toNotify = new ArrayList<Object>(observers);
            onEventThread = new ArrayList<Boolean>(inEventQueue);
        }
        for (int i = 0; i < toNotify.size(); i++) {
            final Object observer = toNotify.get(i);
            if (!onEventThread.get(i) || EventQueue.isDispatchThread()) {
                notification.notify(observer);
            } else {
                try {
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            notification.notify(observer);
                        }
                    });
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException)
                        throw (RuntimeException) cause;
                    if (cause instanceof Error)
                        throw (Error) cause;
                    throw new IllegalStateException(cause);
                }
            }
        }
    }
}
