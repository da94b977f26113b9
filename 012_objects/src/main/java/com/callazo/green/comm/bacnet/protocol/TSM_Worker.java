package com.callazo.green.comm.bacnet.protocol;

/**
 * The settings of the transaction state machines of confirmed requests.
 */
public class TSM_Worker {
    private static volatile int defaultWindowSize = 5;

    private TSM_Worker() {
    }

    /**
     * The window size proposed for segmented messages (1 to 127). This stack sends and takes no
     * segmented messages (see BACnetServer), so the value is only kept for when it does.
     */
    public static void setDefaultWindowSize(int size) {
        defaultWindowSize = Math.max(1, Math.min(127, size));
    }

    public static int getDefaultWindowSize() {
        return defaultWindowSize;
    }
}
