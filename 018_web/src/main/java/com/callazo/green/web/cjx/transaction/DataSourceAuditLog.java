package com.callazo.green.web.cjx.transaction;

import com.callazo.green.core.data.AuditLog;

/**
 * Writes the values a data source changed on behalf of a page into the audit log, one comment per
 * change (the changed setting and its new value).
 */
public class DataSourceAuditLog {

    /**
     * @param name  the setting changed (e.g. limit_to_types)
     * @param value its new value, as shown
     */
    public void logValueChange(String name, String value) {
        AuditLog.logComment(null, null, "Changed " + name + " to \"" + value + "\"");
    }
}
