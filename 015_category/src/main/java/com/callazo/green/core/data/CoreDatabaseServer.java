package com.callazo.green.core.data;

import com.callazo.green.core.database.AuditDB;
import com.callazo.green.core.database.BaseDB;

import java.util.Arrays;
import java.util.List;

/**
 * The core's databases as the core's data layer hands them out. The node store itself is
 * com.callazo.green.core.database.CoreDatabaseServer.
 */
public class CoreDatabaseServer {
    private static final AuditDB auditDB = new AuditDB();

    private static final BaseDB coreDB = new BaseDB("core", "nodes.properties", "Core node store");
    private static final BaseDB auditLogDB = new BaseDB("audit", "audit.log", "Core audit log");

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

    private static final com.callazo.green.core.database.TrendDB trendDB = new com.callazo.green.core.database.TrendDB();

    /** The trend samples of the trend logs. */
    public static com.callazo.green.core.database.TrendDB getTrendDB() {
        return trendDB;
    }

    private static final com.callazo.green.core.database.EventDB eventDB = new com.callazo.green.core.database.EventDB();

    /** The event records. */
    public static com.callazo.green.core.database.EventDB getEventDB() {
        return eventDB;
    }

    /** The node store. */
    public static BaseDB getCoreDB() {
        return coreDB;
    }

    /** Every database of the core: the node store and the audit log. */
    public static List<BaseDB> getAllDBs() {
        return Arrays.asList(coreDB, auditLogDB);
    }
}
