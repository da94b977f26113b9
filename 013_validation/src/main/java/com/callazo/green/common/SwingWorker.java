package com.callazo.green.common;

/**
 * Runs a long task on a thread of its own for a Swing user interface: construct() does the work
 * off the event thread, finished() is then called on the event thread, and get() waits for the
 * result.
 */
public abstract class SwingWorker {
    private final Object owner;
    private Object value;
    private Thread thread;

    public SwingWorker(Object owner) {
        this.owner = owner;
    }

    /** The object the task works for (for example the dialog that started it). */
    public Object getOwner() {
        return owner;
    }

    /** The work; runs on the worker thread. */
    public abstract Object construct();

    /** Called on the event thread after construct() returned. */
    public void finished() {
    }

    public synchronized Object getValue() {
        return value;
    }

    private synchronized void setValue(Object value) {
        this.value = value;
    }

    public void start() {
        thread = new Thread(() -> {
            try {
                setValue(construct());
            } finally {
                javax.swing.SwingUtilities.invokeLater(this::finished);
            }
        });
        thread.start();
    }

    public void interrupt() {
        if (thread != null)
            thread.interrupt();
    }

    /** Waits for the task and returns its result; null when the waiting thread is interrupted. */
    public Object get() {
        Thread t = thread;
        if (t == null)
            return getValue();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return getValue();
    }
}
