package com.callazo.green.web.commonheader;

/**
 * The common header (the status bar of the current equipment or device) of a browser session:
 * whether its collector is still valid. Leaving the location closes the collector; the header's
 * collectors themselves come with the live-data pages.
 */
public class CommonHeaderManager implements StatusUpdateManager {

    private volatile boolean collectorValid = false;

    public boolean isCollectorValid() {
        return collectorValid;
    }

    /**
     * @return null: the header has no collector of changes until a page opens one
     */
    public String getHeaderUpdates() {
        return null;
    }

    public void closeCollector() {
        collectorValid = false;
    }
}
