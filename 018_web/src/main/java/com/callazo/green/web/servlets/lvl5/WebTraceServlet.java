/*
 * Streams trace messages to a browser by polling. makeWebTraceSession creates a WebTraceSession,
 * registers it as a CJTrace listener and stores it in the user session under "webtrace". Trace
 * callbacks then queue entries, and each GET drains the queue into a bracketed, comma-separated
 * list of toJavascript() items, or answers 204 when the queue is empty. A GET with "close" stops
 * the listener, and closing the owning user session stops it too. A POST applies a class-name
 * trace filter and a timer choice, then redirects back to the filter page.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.util.TraceEntry;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebTraceServlet extends HttpServlet
{
    private final static String SESSION_KEY = "webtrace";

    /**
     * Entries are queued by trace callers and consumed by request threads. All changes to the list
     * synchronize on the list itself.
     */
    public static class WebTraceSession implements CJTrace.Listener, UserSession.Listener
    {
        /**
         * stop() clears this flag, and waitForTrace checks it after each timed wait.
         */
        private boolean active = true;
        private UserSession us;
        private ArrayList<TraceEntry> traceList = new ArrayList<TraceEntry>(25);

        /**
         * The session listener is registered right away, but the trace listener is added only by
         * start(), so an object that is constructed and never started queues no CJTrace output.
         */
        WebTraceSession(UserSession session)
        {
            us = session;
            UserSession.addListener(this);
        }

        @Override
        public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t)
        {
            synchronized(traceList)
            {
				// This path does not call notifyAll. A thread in waitForTrace picks up the entry
				// at its next 500 ms wake-up.
				traceList.add(new TraceEntry(traceFor, time, isError, msg, t));
            }
        }

		public void addTrace(TraceEntry newEntry)
		{
			synchronized(traceList)
			{
				traceList.add(newEntry);
				// notifyAll wakes any thread blocked in waitForTrace at once instead of after its
				// timeout.
				traceList.notifyAll();
			}
		}

        public boolean hasTraces()
        {
            return !traceList.isEmpty();
        }

        /**
         * Removes from the front, so entries come out in arrival order. It returns null when the
         * queue is empty, and callers must check for that.
         */
        public TraceEntry getTrace()
        {
			TraceEntry result = null;
            synchronized(traceList)
            {
                if (!traceList.isEmpty())
                    result = traceList.remove(0);
            }
			return result;
        }

        /**
         * Blocks until traces are available.
         * @throws java.lang.InterruptedException if the session is stopped while waiting
         */
        public void waitForTrace() throws InterruptedException
        {
            // This fast path avoids taking the lock when entries are already queued.
            if (hasTraces())
                return;

            synchronized(traceList)
            {
                while(!hasTraces())
                {
                    // The timed wait makes sure a stop() is noticed within about half a second
                    // even without a notification. The loop re-tests the condition after each
                    // wake-up.
                    traceList.wait(500);
                    if (!active)
                        throw new InterruptedException("WebTraceSession stopped");
                }
            }
        }
        public void start()
        {
            CJTrace.addListener(this);
        }

        /**
         * The trace listener is removed first so no new entries arrive. Then active is cleared to
         * release waiters, and finally the session listener is dropped.
         */
        public void stop()
        {
            CJTrace.removeListener(this);
            active = false;
            UserSession.removeListener(this);
        }

        @Override
        public void sessionActivated(UserSession session)
        {
        }

        @Override
        public void sessionClosed(UserSession session)
        {
            // Only the session this object was created for stops it. Other sessions closing are
            // ignored.
            if (session == us)
                stop();
        }

        @Override
        public void sessionNavigated(UserSession session)
        {
        }
    }

    public static WebTraceSession getWebTraceSession(UserSession session)
    {
        // Returns null for a session in which makeWebTraceSession was never called.
        return (WebTraceSession) session.get(SESSION_KEY);
    }

    public static WebTraceSession makeWebTraceSession(UserSession session)
    {
        WebTraceSession wts = new WebTraceSession(session);
        // start() runs before the object is stored, so any request that finds it in the session
        // gets a listener that is already registered.
        wts.start();
        session.put(SESSION_KEY, wts);
        return wts;
    }

	@Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        WebBrowserSession wbs;
        try {
			// Without a valid session the method returns without writing a body.
			wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
		} catch (CJInvalidSessionException e) {
			return;
		}
        // no-cache makes each poll reach the server instead of reusing an earlier batch.
        response.setHeader("Cache-Control", "no-cache");
        Writer writer = response.getWriter();

        WebTraceSession wts = getWebTraceSession(wbs);

        if (request.getParameter("close") != null)
        {
            wts.stop();
        }
        else
        {
            if (wts.hasTraces())
            {
                // Drains the queue into "[...]", writing a comma only while more entries remain.
                // For example, two entries give "[e1,e2]". The null check ends the loop if the
                // queue emptied between hasTraces and getTrace.
                writer.write("[");
                while (wts.hasTraces())
                {
					TraceEntry e = wts.getTrace();
					if (e==null) break;
                    writer.write(e.toJavascript());
                    if (wts.hasTraces())
                        writer.write(",");
                }
                writer.write("]");
                writer.flush();

            }
            else
                response.setStatus(204);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        WebBrowserSession wbs;
        try {
			wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
		} catch (CJInvalidSessionException e) {
			return;
		}

        String level = request.getParameter("radio");
        String className = request.getParameter("className");
        String msec = request.getParameter("msec");
        String scroll = request.getParameter("scroll");

        boolean hadError = false;
        if (className != null && className.length() > 0)
        {
            try
            {
                // If applyFilter returns false or either call throws IllegalArgumentException, the
                // class name is sent back as an error on the redirect.
                if (!CJTrace.applyFilter(className, CJTrace.findLevelByName(level)))
                    hadError = true;
            }
            catch (IllegalArgumentException e)
            {
                hadError =true;
            }
        }
        // When msec is absent or empty, the slow timer stays on. Only a value that
        // Boolean.parseBoolean reads as true, such as "true" or "TRUE", turns it off. Any other
        // text, such as "yes", parses as false and keeps the slow timer on.
        boolean useSlow = true;
        if  (msec!=null && msec.length() >0)
        {
           useSlow =  !Boolean.parseBoolean(msec);
        }

        CJTrace.setUseSlowTimer(useSlow);
        // The redirect carries the session id, the class name only when it failed, and the scroll
        // value unchanged, even when that value is null.
        response.sendRedirect("/_common/lvl5/debug/tracefilter.jsp?wbs="+wbs.getId() + (hadError? ("&error="+ className) : "") + "&scroll=" + scroll);
    }
}
