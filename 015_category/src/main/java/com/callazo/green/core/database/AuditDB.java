package com.callazo.green.core.database;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.AuditLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the audit records that AuditLog writes (one line each: time, operator login name, location
 * path, comment, details, separated by tabs), oldest first.
 */
public class AuditDB {
    /** Location of a record that belongs to no node. */
    public static final String NO_LOCATION = "-";

    /** Takes the records of a query one by one. */
    public interface AuditLogConsumer {
        /** @return false to stop the query after this record */
        boolean process(AuditLogInfo auditInfo);
    }

    /** One audit record. */
    public static class AuditLogInfo {
        private final Date dateStamp;
        private final String operator;
        private final String location;
        private final String description;
        private final String details;

        AuditLogInfo(Date dateStamp, String operator, String location, String description, String details) {
            this.dateStamp = dateStamp;
            this.operator = operator;
            this.location = location;
            this.description = description;
            this.details = details;
        }

        public Date getDateStamp() {
            return dateStamp;
        }

        /** The operator's login name; empty for the system. */
        public String getOperator() {
            return operator;
        }

        /** The path of the node acted on, or NO_LOCATION. */
        public String getLocation() {
            return location;
        }

        /** The location as shown to a user: its path, or empty for NO_LOCATION. */
        public String getDisplayPath() {
            return NO_LOCATION.equals(location) ? "" : location;
        }

        public String getDescription() {
            return description;
        }

        public String getDetails() {
            return details;
        }

        /** The reason the operator gave for the change; AuditLog records none, so it is empty. */
        public String getChangeReason() {
            return "";
        }
    }

    /**
     * Hands the consumer each record that matches, oldest first. Records written while the query
     * runs are not read.
     * @param operators login names of the operators whose records are wanted; null for all
     * @param after records at or after this time; null for no bound
     * @param before records at or before this time; null for no bound
     * @param locationPath only records at this node or below it; null for all records
     * @throws CJRuntimeException when the core database is not started
     */
    public void getAuditLogInfo(List<String> operators, Date after, Date before, String locationPath,
                                AuditLogConsumer consumer) throws IOException {
        File file;
        long length;
        synchronized (AuditLog.class) { // AuditLog writes whole lines while holding this lock
            file = AuditLog.getAuditFile();
            if (file == null)
                throw new CJRuntimeException("Audit log not available: the core database is not started");
            length = file.length();
        }
        if (length == 0)
            return;
        SimpleDateFormat timeFormat = new SimpleDateFormat(AuditLog.TIME_PATTERN);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new Bounded(Files.newInputStream(file.toPath()), length), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] parts = line.split("\t", -1);
                if (parts.length < 5)
                    continue;
                ParsePosition pos = new ParsePosition(0);
                Date date = timeFormat.parse(parts[0], pos);
                if (date == null || pos.getIndex() != parts[0].length())
                    continue;
                String location = parts[2].isEmpty() ? NO_LOCATION : parts[2];
                if (operators != null && !operators.contains(parts[1]))
                    continue;
                if (after != null && date.before(after) || before != null && date.after(before))
                    continue;
                if (locationPath != null && !location.equals(locationPath) && !location.startsWith(locationPath + "/"))
                    continue;
                if (!consumer.process(new AuditLogInfo(date, parts[1], location, parts[3], parts[4])))
                    return;
            }
        }
    }

    /**
     * Deletes the records older than the time (lines that are no record are kept).
     * @return how many were deleted
     * @throws CJRuntimeException when the core database is not started
     */
    public int deleteRecordsBefore(Date before) throws IOException {
        synchronized (AuditLog.class) { // no record is written meanwhile
            File file = AuditLog.getAuditFile();
            if (file == null)
                throw new CJRuntimeException("Audit log not available: the core database is not started");
            if (!file.isFile())
                return 0;
            SimpleDateFormat timeFormat = new SimpleDateFormat(AuditLog.TIME_PATTERN);
            List<String> kept = new ArrayList<String>();
            int deleted = 0;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                ParsePosition pos = new ParsePosition(0);
                Date date = timeFormat.parse(line.split("\t", -1)[0], pos);
                if (date != null && date.before(before))
                    deleted++;
                else
                    kept.add(line);
            }
            if (deleted > 0)
                Files.write(file.toPath(), kept, StandardCharsets.UTF_8);
            return deleted;
        }
    }

    /** Reads no further than the length the file had when the query began. */
    private static class Bounded extends FilterInputStream {
        private long left;

        Bounded(InputStream in, long length) {
            super(in);
            left = length;
        }

        @Override
        public int read() throws IOException {
            if (left <= 0)
                return -1;
            int b = super.read();
            if (b >= 0)
                left--;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0)
                return -1;
            int n = super.read(b, off, (int) Math.min(len, left));
            if (n > 0)
                left -= n;
            return n;
        }
    }
}
