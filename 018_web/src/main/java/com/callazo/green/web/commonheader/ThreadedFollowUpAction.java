/*
 * Splits a follow-up action in two: execute returns immediate() on the calling thread, then starts
 * a thread that runs threaded() and afterwards done(), even if threaded throws.
 */
package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJTrace;

public abstract class ThreadedFollowUpAction implements FollowUpAction {
    private static final CJTrace trace = new CJTrace(ThreadedFollowUpAction.class);

    Thread thread;

    public ThreadedFollowUpAction() {

        thread = new Thread() {
            @Override
            public void run() {
                try {
                    threaded();
                } finally {
                    done();
                }
            }
        };
    }

    protected abstract void threaded();

    protected String immediate() { return null;}

    @Override
    public final String execute() {
        String value = immediate();
        thread.start();
        return value;
    }

    public void done() {}

}
