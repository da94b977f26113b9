/*
 * Exposes a java.util.concurrent FutureTask as both a read result and a write result. The task's
 * callable just returns null and this class never calls run, so the task completes only through
 * set or setException. Completion triggers the inner task's done, which calls BaseResult.done and
 * then notifyDoneHandler; subclasses hook in by overriding done. Callers either block in get or
 * check, or register one handler with whenDone. Failures are unwrapped from ExecutionException, so
 * callers see a BACnetException or the original runtime exception or error.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.ReadResultHandler;
import com.callazo.green.addonsupport.bacnet.WriteResult;
import com.callazo.green.addonsupport.bacnet.WriteResultHandler;
import com.callazo.green.common.CJTrace;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class BaseResult<P> implements ReadResult<P>, WriteResult<P>
{
    private static final CJTrace trace = new CJTrace(BaseResult.class);
    private final InnerFutureTask<P> innerTask = new InnerFutureTask<>();
    /**
     * Holds at most one handler of either handler type; a second whenDone before completion
     * replaces the first, which is then never called.
     */
    private final AtomicReference<Object> doneHandler = new AtomicReference<>();

    public boolean isDone()
    {
        return innerTask.isDone();
    }

    @Override
    public void whenDone(ReadResultHandler<P> handler)
    {
        whenDoneHelper(handler);
    }

    public void whenDone(WriteResultHandler<P> handler)
    {
        whenDoneHelper(handler);
    }

    /**
     * The handler is stored first and isDone is checked afterwards. If completion lands between
     * these two steps, both this call and done reach notifyDoneHandler, and the getAndSet there
     * lets only one of them run the handler.
     */
    private void whenDoneHelper(Object handler)
    {
        doneHandler.set(handler);
        if (isDone())
            notifyDoneHandler();
    }

    private void notifyDoneHandler()
    {
        // getAndSet(null) makes the handler fire at most once, however many paths reach this
        // point.
        Object handler = doneHandler.getAndSet(null);
        if (handler != null)
        {
            // An object implementing both handler interfaces is notified only as a read handler.
            if (handler instanceof ReadResultHandler)
                ((ReadResultHandler)handler).handleDone(this);
            else if (handler instanceof WriteResultHandler)
                ((WriteResultHandler)handler).handleDone(this);
        }
    }

    @Override
    public P get() throws InterruptedException, BACnetException
    {
        try
        {
            // Blocks until set or setException completes the inner task.
            return innerTask.get();
        }
        catch (ExecutionException e)
        {
            throw extractException(e);
        }
    }

    public P get(long timeout, TimeUnit unit) throws InterruptedException, BACnetException,
            TimeoutException
    {
        try
        {
            return innerTask.get(timeout, unit);
        }
        catch (ExecutionException e)
        {
            throw extractException(e);
        }
    }

    public P check() throws InterruptedException, BACnetException
    {
        return get();
    }

    public P check(long timeout, TimeUnit unit) throws InterruptedException, BACnetException,
            TimeoutException
    {
        return get(timeout, unit);
    }

    /**
     * Returns a BACnetException cause for the caller to throw. Runtime exceptions and errors are
     * rethrown directly. Any other checked cause is logged and wrapped in a RuntimeException.
     */
    protected BACnetException extractException(ExecutionException e)
    {
        Throwable cause = e.getCause();
        if (cause instanceof BACnetException)
            return (BACnetException)cause;

        if (cause instanceof RuntimeException) throw (RuntimeException)cause;

        if (cause instanceof Error) throw (Error)cause;

        // Should have been covered above.
        if (trace.on) trace.error("Unexpected cause of an ExecutionException", e);

        // Fail safe.
        throw new RuntimeException(e.getMessage(), e);
    }

    /**
     * Runs once the inner task completes, whether by value, exception or cancellation. Overrides
     * must call super, or the handler is never notified.
     */
    protected void done()
    {
        notifyDoneHandler();
    }

    /**
     * Only the first set or setException takes effect; FutureTask ignores later calls once the
     * task is complete.
     */
    public void set(P p)
    {
        innerTask.set(p);
    }

    public void setException(Throwable t)
    {
        innerTask.setException(t);
    }

    private class InnerFutureTask<P> extends FutureTask<P>
    {
        private InnerFutureTask()
        {
            super(new Callable<P>()
            {
                @Override
                public P call() throws Exception
                {
                    return null;
                }
            });
        }

        @Override
        protected void done()
        {
            // Dispatches to the most derived done, so subclass cleanup runs on completion.
            BaseResult.this.done();
        }

        @Override
        public void set(P p)
        {
            // select scope
            super.set(p);
        }

        @Override
        public void setException(Throwable t)
        {
            // select scope
            super.setException(t);
        }
    }
}
