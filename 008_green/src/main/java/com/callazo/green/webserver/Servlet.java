package com.callazo.green.webserver;

/**
 * Statistics of one servlet of a web application. Times are in milliseconds.
 */
public interface Servlet {
    String getName();

    long getProcessingTime();

    long getMaxTime();

    int getRequestCount();

    int getErrorCount();

    long getLoadTime();

    long getClassLoadTime();
}
