package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The audit trail of the core: one line per event in audit.log in the data directory, with the
 * time, the operator's login name, the location, the comment and its details, separated by tabs.
 */
public class AuditLog {
    private static final String AUDIT_FILE_NAME = "audit.log";

    private AuditLog() {
    }

    /**
     * @param operator the operator who acted, or null for the system
     * @param location the node acted on, or null
     */
    public static synchronized void logComment(Operator operator, CoreNode location, String comment, String details) {
        File dataDir = CoreDatabaseServer.getDataDir();
        if (dataDir == null)
            throw new CJRuntimeException("Audit log not available: the core database is not started");
        String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date())
                + '\t' + clean(operator == null ? "" : operator.getLoginName())
                + '\t' + clean(location == null ? "" : location.getPath())
                + '\t' + clean(comment)
                + '\t' + clean(details)
                + '\n';
        try (Writer out = Files.newBufferedWriter(new File(dataDir, AUDIT_FILE_NAME).toPath(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            out.write(line);
        } catch (IOException e) {
            throw new CJRuntimeException("Cannot write audit log", e);
        }
    }

    /** A comment without details. */
    public static void logComment(Operator operator, CoreNode location, String comment) {
        logComment(operator, location, comment, "");
    }

    /** The pattern of the time that starts each line (the one logComment writes). */
    public static final String TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /** The file the audit records are in; null when the core database is not started. */
    public static File getAuditFile() {
        File dataDir = CoreDatabaseServer.getDataDir();
        return dataDir == null ? null : new File(dataDir, AUDIT_FILE_NAME);
    }

    private Operator transactionOperator;
    private CoreNode transactionLocation;
    private String transactionComment;
    private final StringBuilder transactionDetails = new StringBuilder();

    /**
     * Starts a record that collects details (addDetail) and is written when closed.
     * @param operator the operator who acts, or null for the system
     * @param location the node acted on, or null
     */
    public static AuditLog beginTransaction(Operator operator, CoreNode location, String comment) {
        AuditLog log = new AuditLog();
        log.transactionOperator = operator;
        log.transactionLocation = location;
        log.transactionComment = comment;
        return log;
    }

    /**
     * Starts a record as beginTransaction(operator, location, comment) that also carries the
     * reason the operator gave for the change (see getReason); it is the record's first detail.
     */
    public static AuditLog beginTransaction(Operator operator, CoreNode location, String comment, String reason) {
        AuditLog log = beginTransaction(operator, location, comment);
        log.reason = reason;
        if (reason != null && !reason.isEmpty())
            log.addDetail("Reason: " + reason);
        return log;
    }

    private String reason;

    /** The reason given for the changes of the record; "" when none was given. */
    public String getReason() {
        return reason == null ? "" : reason;
    }

    /** Writes a record of the comment with the details, separated by "; ". */
    public static void logCommentWithDetails(Operator operator, CoreNode location, String comment, java.util.List details) {
        logCommentWithDetails(operator, location, comment, details, null);
    }

    /** As logCommentWithDetails(operator, location, comment, details), with the reason given for the change as the first detail. */
    public static void logCommentWithDetails(Operator operator, CoreNode location, String comment, java.util.List details, String reason) {
        AuditLog log = beginTransaction(operator, location, comment, reason);
        if (details != null) {
            for (Object detail : details)
                log.addDetail(String.valueOf(detail));
        }
        log.close();
    }

    /** Adds a detail to the record; details are separated by "; ". */
    public synchronized void addDetail(String detail) {
        if (transactionDetails.length() > 0)
            transactionDetails.append("; ");
        transactionDetails.append(detail);
    }

    /** Writes the record; a second close writes nothing. */
    public synchronized void close() {
        if (transactionComment == null)
            return;
        if (!flushed || transactionDetails.length() > 0)
            logComment(transactionOperator, transactionLocation, transactionComment, transactionDetails.toString());
        transactionComment = null;
    }

    /** Whether a record was written by flush. */
    private boolean flushed;

    /**
     * Writes the record with the details added so far; the record stays open, and close writes
     * the details added after (nothing when there are none).
     */
    public synchronized void flush() {
        if (transactionComment == null || transactionDetails.length() == 0)
            return;
        logComment(transactionOperator, transactionLocation, transactionComment, transactionDetails.toString());
        transactionDetails.setLength(0);
        flushed = true;
    }

    /** Whether records can be written: the core database (whose directory holds the audit log) is started. */
    public static boolean isStarted() {
        return CoreDatabaseServer.getDataDir() != null;
    }

    /** Tabs and line breaks would split the record, so they become spaces. */
    private static String clean(String text) {
        return text == null ? "" : text.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }
}
