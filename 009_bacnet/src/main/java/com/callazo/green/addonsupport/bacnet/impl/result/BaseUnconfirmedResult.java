package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.comm.CommException;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Base class for unconfirmed BACnet requests. This class handles the auto-fail timer and the cancelling of the task
 * when it succeeds before the timer expires.
 */
public abstract class BaseUnconfirmedResult<P> extends BaseResult<P>
{
    /**
     * One daemon timer thread is shared by all instances, so it never keeps the JVM alive.
     */
    private static final Timer autoFailTimer = new Timer("Autofail timer", true);
    private volatile TimerTask autoFailTask;

    protected void autoFailAfter(long timeout, TimeUnit unit, final String message)
    {
        autoFailTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // If the result has already completed, this has no effect.
                setException(new CommException(message, 255));
            }
        };

        autoFailTimer.schedule(autoFailTask, unit.toMillis(timeout));
    }

    @Override
    protected void done()
    {
        super.done();
        // If done() runs before autoFailAfter, the task stays scheduled. When it fires, it changes
        // nothing.
        if (autoFailTask != null)
            autoFailTask.cancel();
    }
}
