package com.callazo.green.core.database;

import com.callazo.green.core.event.EventFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The core's event records, as kept in {@value #EVENTS_FILE_NAME} in the data directory: one
 * record a line, its fields separated by tabs: record id, incident id, time (as AuditLog writes
 * it), the path of the location the event is of, and the event's category (alarm type) by its
 * reference name. Without the file there are no records.
 */
public class EventDB {
    public static final String EVENTS_FILE_NAME = "events.log";

    /** The id of the oldest record the filter lets through; 0 when there is none. */
    public long selectFirstRecordId(EventFilter filter) throws DatabaseException {
        return select(filter, true);
    }

    /** The id of the newest record the filter lets through; 0 when there is none. */
    public long selectLastRecordId(EventFilter filter) throws DatabaseException {
        return select(filter, false);
    }

    /**
     * Reads the records: those of the filter's location or below it (all on the geographic
     * root) and of its categories (all when it names none).
     */
    private long select(EventFilter filter, boolean first) throws DatabaseException {
        File dataDir = CoreDatabaseServer.getDataDir();
        if (dataDir == null)
            throw new DatabaseException("The core database is not started");
        File file = new File(dataDir, EVENTS_FILE_NAME);
        if (!file.isFile())
            return 0;
        String location = filter.getIsOnGeoRoot() ? null : pathOf(filter.getLocationDbid());
        List types = filter.getAlarmTypes();
        long found = 0;
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] fields = line.split("\t", -1);
                if (fields.length < 5)
                    continue;
                if (location != null && !(fields[3].equals(location) || fields[3].startsWith(location + "/")))
                    continue;
                if (types != null && !types.isEmpty() && !types.contains(fields[4]))
                    continue;
                long id;
                try {
                    id = Long.parseLong(fields[0].trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (found == 0 || (first ? id < found : id > found))
                    found = id;
            }
        } catch (IOException e) {
            throw new DatabaseException("Cannot read " + file + ": " + e.getMessage());
        }
        return found;
    }

    /** The path of the node with the database id; one that names no node matches no record. */
    private static String pathOf(long dbid) {
        for (java.util.Map.Entry<String, String> entry : CoreDatabaseServer.getNodesWithChild("~dbid").entrySet()) {
            if (entry.getValue().trim().equals(String.valueOf(dbid)))
                return entry.getKey();
        }
        return "\t";
    }
}
