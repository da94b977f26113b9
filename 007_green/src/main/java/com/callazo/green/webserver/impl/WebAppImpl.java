/*
 * Exposes one webapp's name, state, sessions, timing, servlets and class loader by reading its
 * Tomcat StandardContext, which may be absent. The context sits in an AtomicReference that
 * setContext can swap, so each getter reads it once into a local and treats null as disabled,
 * returning zero, an empty list or null. Equality, hashing and ordering use only the name.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.common.CJProduct;
import com.callazo.green.webserver.Servlet;
import com.callazo.green.webserver.WebApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.catalina.Container;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardWrapper;
import org.jetbrains.annotations.Nullable;

public class WebAppImpl implements WebApp {
    private final String name;
    /**
     * Null while the webapp is disabled; reading it once per call keeps a concurrent setContext
     * from changing the context halfway through a method.
     */
    private final AtomicReference<StandardContext> contextRef = new AtomicReference<StandardContext>();

    /**
     * When non-null it overrides the Tomcat state, and getState reports STARTUP_ERROR whatever the
     * context says.
     */
    private String startupErrorMessage;

    public WebAppImpl(String name, @Nullable StandardContext context) {
        this.name = name;
        contextRef.set(context);
    }

    @Override
    public String getName() {
        return name;
    }

    public int getActiveSessions() {
        StandardContext context = contextRef.get();
        return context == null ? 0 : context.getManager().getActiveSessions();
    }

    @Override
    public State getState() {
        if (startupErrorMessage != null) return State.STARTUP_ERROR;

        StandardContext context = contextRef.get();

        if (context == null) return State.DISABLED;

        LifecycleState state = context.getState();

        // Maps Tomcat lifecycle states onto coarser WebApp states: everything before STARTED
        // counts as starting, and the stopping and destroying states still count as running until
        // STOPPED or DESTROYED is reached.
        switch (state) {
            case NEW:
            case INITIALIZING:
            case INITIALIZED:
            case STARTING_PREP:
            case STARTING:
                return State.STARTING;
            case STARTED:
            case STOPPING_PREP:
            case STOPPING:
            case DESTROYING:
            case MUST_STOP:
            case MUST_DESTROY:
                return State.RUNNING;
            case STOPPED:
            case DESTROYED:
                return State.STOPPED;
            case FAILED:
                return State.FAILED;
            default:
                // Reached only for a lifecycle state not listed above; it is logged as a fault and
                // reported as UNKNOWN.
                CJProduct.logFault("Got unexpected state int value from context: " + state);
                return State.UNKNOWN;
        }
    }

    public String getStartupErrorMessage() {
        return startupErrorMessage;
    }

    public void setStartupErrorMessage(String startupErrorMessage) {
        this.startupErrorMessage = startupErrorMessage;
    }

    public long getTotalProcessingTime() {
        StandardContext context = contextRef.get();
        return context == null ? 0 : context.getProcessingTime();
    }

    public List<Servlet> getServlets() {
        List<Servlet> results = new ArrayList<Servlet>();

        StandardContext context = contextRef.get();
        if (context != null) {
            for (Container container : context.findChildren()) {
                if (container instanceof StandardWrapper) {
                    results.add(new ServletImpl(this, (StandardWrapper) container));
                }
            }
        }

        return results;
    }

    public ClassLoader getClassLoader() {
        StandardContext context = getContext();

        // A class loader is returned only while the context is STARTED; in every other state,
        // including STARTING, the result is null.
        return context == null || context.getState() != LifecycleState.STARTED ?
                null : context.getLoader().getClassLoader();
    }

    protected long getStartTime() {
        StandardContext context = contextRef.get();
        return context == null ? 0 : context.getStartTime();
    }

    @Override
    public String toString() {
        return "WebAppImpl{" +
                "name='" + name + '\'' +
                ", state=" + getState() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WebAppImpl webApp = (WebAppImpl) o;

        return name.equals(webApp.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public int compareTo(WebApp o) {
        // Expects the argument to be a WebAppImpl; ordering by name agrees with equals.
        return name.compareTo(((WebAppImpl) o).name);
    }

    @Nullable
    StandardContext getContext() {
        return contextRef.get();
    }

    void setContext(@Nullable StandardContext context) {
        contextRef.set(context);
    }

}
