/*
 * Reports one servlet's name and statistics by forwarding each call to its Tomcat wrapper. Nothing
 * is cached, so the values change as the servlet serves requests.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.webserver.Servlet;

import org.apache.catalina.core.StandardWrapper;

/**
 * Statistics of one servlet, read live from its Tomcat wrapper.
 */
class ServletImpl implements Servlet {
    /**
     * Used only to prefix the text form with the web application's name.
     */
    private final WebAppImpl webApp;
    private final StandardWrapper wrapper;

    ServletImpl(WebAppImpl webApp, StandardWrapper wrapper) {
        this.webApp = webApp;
        this.wrapper = wrapper;
    }

    public String getName() {
        return wrapper.getName();
    }

    public long getProcessingTime() {
        return wrapper.getProcessingTime();
    }

    public long getMaxTime() {
        return wrapper.getMaxTime();
    }

    public int getRequestCount() {
        return wrapper.getRequestCount();
    }

    public int getErrorCount() {
        return wrapper.getErrorCount();
    }

    public long getLoadTime() {
        return wrapper.getLoadTime();
    }

    public long getClassLoadTime() {
        return wrapper.getClassLoadTime();
    }

    @Override
    public String toString() {
        // Gives app/servlet: a servlet named default in an app named root reads root/default.
        return webApp.getName() + "/" + getName();
    }
}
