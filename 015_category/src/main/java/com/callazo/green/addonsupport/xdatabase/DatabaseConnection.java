/*
 * Wraps the JDBC connection a Database keeps and turns its SQLExceptions into plain results: a
 * failed state check reads as closed, and a failed close is dropped.
 */
package com.callazo.green.addonsupport.xdatabase;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * An open JDBC connection of a Database.
 */
public class DatabaseConnection {
    private final Connection connection;

    public DatabaseConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getJdbcConnection() {
        return connection;
    }

    public boolean isClosed() {
        try {
            return connection.isClosed();
        } catch (SQLException e) {
            // Treating an unreadable state as closed makes Database.connection() treat this
            // connection as absent.
            return true;
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            // the connection is gone either way
        }
    }
}
