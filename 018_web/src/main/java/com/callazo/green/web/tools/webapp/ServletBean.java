/*
 * Holds one servlet of a web application with its request statistics. There is no check on any
 * value: each setter stores what it gets and the matching getter returns it.
 * HdsWebappServletContainer.addRow reads the values in column order and turns each number into
 * text for its cell.
 */
package com.callazo.green.web.tools.webapp;

/**
 * One servlet of a web application with its request statistics, as the web app details show them.
 */
public class ServletBean {
    private String name;
    /**
     * The times are longs and the request and error counts are ints. A bean never set reads 0 for
     * all of them and null for its name.
     */
    private long processingTime;
    private long maxTime;
    private int requests;
    private int errors;
    private long loadTime;
    private long classLoadTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(long processingTime) {
        this.processingTime = processingTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public int getRequests() {
        return requests;
    }

    public void setRequests(int requests) {
        this.requests = requests;
    }

    public int getErrors() {
        return errors;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public long getClassLoadTime() {
        return classLoadTime;
    }

    public void setClassLoadTime(long classLoadTime) {
        this.classLoadTime = classLoadTime;
    }
}
