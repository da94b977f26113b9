/*
 * Wraps the connection for schedule reads: ModeledReadScheduleUtility builds it from a connection
 * session, and ReadScheduleUtility reads properties through getConnection.
 */
package com.callazo.green.core.sched;

import com.callazo.green.core.comm.connection.Connection;

/**
 * The connection schedules are read over.
 */
public class SchedCommContext {
    /**
     * Set once at construction, so every read made through one context uses the same connection.
     */
    private final Connection connection;

    public SchedCommContext(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
