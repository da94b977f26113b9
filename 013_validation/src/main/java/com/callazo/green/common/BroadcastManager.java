package com.callazo.green.common;

/**
 * Holds the message last broadcast to one user's pages (for example "the server shuts down in 5
 * minutes"), for the pages to show.
 */
public class BroadcastManager {
    private volatile String message;

    public void setBroadcastMessage(String message) {
        this.message = message;
    }

    public String getBroadcastMessage() {
        return message;
    }
}
