package com.callazo.green.webserver;

import java.util.List;

public interface WebApp extends Comparable<WebApp>{

    /**
     * The codes are not contiguous: 2 is unused and the last two start at 100. Callers must use
     * getValue for the code, never ordinal.
     */
    public enum State {
        UNKNOWN(-1, "Unknown"),
        STARTING(0,"Starting"),
        RUNNING(1,"Running"),
        STOPPED(3,"Stopped"),
        FAILED(4,"Failed"),
        DISABLED(100,"Disabled"),
        STARTUP_ERROR(101,"Startup Error");

        private final int value;
        private final String name;

        State(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the display label, not the constant name. State.valueOf(toString()) therefore
         * fails for labels such as "Startup Error".
         */
        public String toString() {
            return name;
        }
    }


    /**
     * Return the name of the currently assigned application.
     *
     * @return the name of this application
     *
     */
    public abstract String getName();

    /**
     * Return the current session count for this web application
     * @return  number of sessions
     */
    public abstract int getActiveSessions();


    /**
     * Return the current state of this web application
     * @return the current state
     */
    abstract State getState();

    /**
     * Return the error message assigned to this application, if any.
     * @return the error message
     */
    abstract String getStartupErrorMessage();

    /**
     * Set the StartupError Message.
     *
     * @param errorMessage the error message
     */
    public abstract void setStartupErrorMessage(String errorMessage);

    abstract long getTotalProcessingTime();

    abstract List<Servlet> getServlets();

    abstract ClassLoader getClassLoader();


}
