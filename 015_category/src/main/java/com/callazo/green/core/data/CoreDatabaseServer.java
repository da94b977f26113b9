package com.callazo.green.core.data;

import com.callazo.green.core.database.AuditDB;

/**
 * The core's databases as the core's data layer hands them out. The node store itself is
 * com.callazo.green.core.database.CoreDatabaseServer.
 */
public class CoreDatabaseServer {
    private static final AuditDB auditDB = new AuditDB();

    private CoreDatabaseServer() {
    }

    /** Whether the core database is open (see com.callazo.green.core.database.CoreDatabaseServer). */
    public static boolean isDatabaseAvailable() {
        return com.callazo.green.core.database.CoreDatabaseServer.isDatabaseAvailable();
    }

    /** The audit records written through AuditLog. */
    public static AuditDB getAuditDB() {
        return auditDB;
    }
}
