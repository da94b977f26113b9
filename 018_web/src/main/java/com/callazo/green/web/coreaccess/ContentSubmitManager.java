package com.callazo.green.web.coreaccess;

import com.callazo.green.core.ui.UserSession;

import java.util.List;

/**
 * Takes the values a page submits for its registered primitives (by id), checks and sets them and
 * commits them, with their audit log entries.
 */
public interface ContentSubmitManager {

    boolean hasAssociation(String id);

    boolean requiresChangeReason(String primId);

    boolean isLoggingEnabled();

    /**
     * @return whether the field value behind the primitive may be changed now (it is not busy
     *         uploading or downloading)
     */
    boolean isFieldValueReadyForChange(String primId);

    ValidationDetails validate(String primId, String value);

    void setValue(String primId, String value);

    void commit();

    void setAuditEnabled(boolean enabled);

    void createAuditLog(UserSession user, String auditString, String auditReason);

    void createAuditLogEntry(UserSession user, String auditString, List<String> details, String reason);
}
