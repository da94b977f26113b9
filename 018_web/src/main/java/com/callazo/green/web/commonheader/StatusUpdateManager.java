package com.callazo.green.web.commonheader;

/**
 * The status of the common header that the page's updates carry.
 */
public interface StatusUpdateManager {

    /**
     * @return whether the header's collector is still valid (only then are there updates)
     */
    boolean isCollectorValid();

    /**
     * @return the header's changes as a script object, or null for none
     */
    String getHeaderUpdates();
}
