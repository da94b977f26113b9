package com.callazo.green.common;

/**
 * A user session that can show a message broadcast to all users.
 */
public interface BroadcastNotificationHandler {
    void broadcastMessage(String message);
}
