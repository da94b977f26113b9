package com.callazo.green.core.event;

import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.database.EventDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The event records of the core and the shown ranges of them that are told when records change.
 * The records are kept in the events file of the data directory (see EventDB and CoreEventRecord):
 * a new record and each change of one append a line, the newest line of a record id is its
 * state; a deleted record's lines are taken out of the file.
 */
public class CoreEventRecordManager {
    private static final List<EventRangeListener> rangeListeners = new CopyOnWriteArrayList<EventRangeListener>();
    private static IOException readFailure;

    private CoreEventRecordManager() {
    }

    public static void registerRangeListener(EventRangeListener listener) {
        if (!rangeListeners.contains(listener))
            rangeListeners.add(listener);
    }

    public static void unregisterRangeListener(EventRangeListener listener) {
        rangeListeners.remove(listener);
    }

    /**
     * Adds a record: it gets the next record id, and starts an incident of its own unless it names
     * one. The ranges are told (type 0).
     * @throws IOException when the events file cannot be written
     */
    public static synchronized CoreEventRecord addRecord(CoreEventRecord record) throws IOException {
        long last = 0;
        for (Long id : readAllForWrite().keySet())
            last = Math.max(last, id);
        record.setRecordID(last + 1);
        if (record.getIncidentStartRecordID() == 0)
            record.setIncidentStartRecordID(record.getRecordID());
        append(record);
        notifyRanges(record, 0);
        return record;
    }

    /**
     * Keeps the changed state of a record; the ranges are told of its old state going (type 5)
     * and its new one coming (type 6).
     * @throws IOException when the events file cannot be written
     */
    public static synchronized void updateRecord(CoreEventRecord record) throws IOException {
        CoreEventRecord old = readAll().get(record.getRecordID());
        append(record);
        List<EventChangeNotification> changes = new ArrayList<EventChangeNotification>();
        if (old != null)
            changes.add(new EventChangeNotification(new CoreEventRecordUnmodifiable(old), 5));
        changes.add(new EventChangeNotification(new CoreEventRecordUnmodifiable(record), 6));
        for (EventRangeListener listener : rangeListeners)
            listener.changedRecords(changes);
    }

    /**
     * Takes the record out of the events file; the ranges are told (type 1).
     * @return whether there was such a record
     * @throws IOException when the events file cannot be written
     */
    public static synchronized boolean deleteRecord(long recordId) throws IOException {
        Map<Long, CoreEventRecord> records = readAllForWrite();
        CoreEventRecord removed = records.remove(recordId);
        if (removed == null)
            return false;
        File file = eventsFile();
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (Writer out = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
            for (CoreEventRecord record : records.values())
                out.write(record.toLine() + "\n");
        }
        Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        notifyRanges(removed, 1);
        return true;
    }

    /** The record with the id; null when there is none. */
    public static synchronized CoreEventRecord selectRecord(long recordId) {
        return readAll().get(recordId);
    }

    /**
     * At most count records (all for a count of 0 or less) the filter lets through (see
     * matches), from its start record on (itself included; from the first or last when it names
     * none), by record id: ascending when the filter's direction is time increasing, else
     * descending.
     */
    public static synchronized List<CoreEventRecord> getRecords(EventFilter filter, int count) {
        List<CoreEventRecord> found = new ArrayList<CoreEventRecord>();
        String location = locationPath(filter);
        for (CoreEventRecord record : readAll().values()) {
            if (matches(filter, location, record))
                found.add(record);
        }
        boolean increasing = filter.getDirectionTimeIncreasing();
        Comparator<CoreEventRecord> byId = Comparator.comparingLong(CoreEventRecord::getRecordID);
        found.sort(increasing ? byId : byId.reversed());
        long start = filter.getStartRecordId();
        List<CoreEventRecord> result = new ArrayList<CoreEventRecord>();
        for (CoreEventRecord record : found) {
            if (start != 0 && (increasing ? record.getRecordID() < start : record.getRecordID() > start))
                continue;
            if (count > 0 && result.size() == count)
                break;
            result.add(record);
        }
        return result;
    }

    /**
     * Fills counts (six elements): records waiting for their return to normal, for an
     * acknowledgement, and closed, of the whole system (0-2) and of the filter's location and
     * categories (3-5).
     */
    public static synchronized void getAllCounts(EventFilter filter, int[] counts) {
        java.util.Arrays.fill(counts, 0);
        String location = locationPath(filter);
        for (CoreEventRecord record : readAll().values()) {
            count(record, counts, 0);
            if (inLocation(location, record) && inCategories(filter, record))
                count(record, counts, 3);
        }
    }

    private static void count(CoreEventRecord record, int[] counts, int offset) {
        if (record.getReturnPending())
            counts[offset]++;
        if (record.getAckPending())
            counts[offset + 1]++;
        if (record.getClosed())
            counts[offset + 2]++;
    }

    /**
     * Whether the filter lets the record through: of its location or below it (all on the
     * geographic root), of its categories (ignoring case; all when it names none), of its view
     * (2 open incidents, 1 records with something to do) and between its start and end dates.
     */
    private static boolean matches(EventFilter filter, String location, CoreEventRecord record) {
        if (!inLocation(location, record) || !inCategories(filter, record))
            return false;
        if (filter.getViewType() == 2 && record.getIncidentClosed())
            return false;
        if (filter.getViewType() == 1 && record.getToDoSort() == 6)
            return false;
        if (filter.getStartDate() != null && record.getGenerationTime().before(filter.getStartDate()))
            return false;
        return filter.getEndDate() == null || !record.getGenerationTime().after(filter.getEndDate());
    }

    private static boolean inLocation(String location, CoreEventRecord record) {
        return location == null || record.getSourcePath().equals(location) || record.getSourcePath().startsWith(location + "/");
    }

    private static boolean inCategories(EventFilter filter, CoreEventRecord record) {
        List types = filter.getAlarmTypes();
        if (types == null || types.isEmpty())
            return true;
        for (Object type : types) {
            if (record.getCategory().equalsIgnoreCase(String.valueOf(type)))
                return true;
        }
        return false;
    }

    /** The path of the filter's location; null on the geographic root, "\t" (matching nothing) for a dbid that names no node. */
    private static String locationPath(EventFilter filter) {
        if (filter.getIsOnGeoRoot())
            return null;
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesWithChild("~dbid").entrySet()) {
            if (entry.getValue().trim().equals(String.valueOf(filter.getLocationDbid())))
                return entry.getKey();
        }
        return "\t";
    }

    private static void notifyRanges(CoreEventRecord record, int type) {
        List<EventChangeNotification> changes = Collections.singletonList(
                new EventChangeNotification(new CoreEventRecordUnmodifiable(record), type));
        for (EventRangeListener listener : rangeListeners)
            listener.changedRecords(changes);
    }

    private static File eventsFile() throws IOException {
        File dataDir = CoreDatabaseServer.getDataDir();
        if (dataDir == null)
            throw new IOException("The core database is not started");
        return new File(dataDir, EventDB.EVENTS_FILE_NAME);
    }

    private static void append(CoreEventRecord record) throws IOException {
        Files.write(eventsFile().toPath(), (record.toLine() + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static Map<Long, CoreEventRecord> readAllForWrite() throws IOException {
        Map<Long, CoreEventRecord> records = readAll();
        if (readFailure != null)
            throw readFailure;
        return records;
    }

    /** The records by id, each in its newest state, with the end of its incident; none without the file or a started core. */
    private static Map<Long, CoreEventRecord> readAll() {
        Map<Long, CoreEventRecord> records = new LinkedHashMap<Long, CoreEventRecord>();
        readFailure = null;
        File dataDir = CoreDatabaseServer.getDataDir();
        if (dataDir == null)
            return records;
        File file = new File(dataDir, EventDB.EVENTS_FILE_NAME);
        if (!file.isFile())
            return records;
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                CoreEventRecord record = CoreEventRecord.fromLine(line);
                if (record != null)
                    records.put(record.getRecordID(), record);
            }
        } catch (IOException e) {
            readFailure = e;
            com.callazo.green.common.CJProduct.logFault("Cannot read " + file, e);
        }
        Map<Long, Long> incidentEnds = new java.util.HashMap<Long, Long>();
        for (CoreEventRecord record : records.values())
            incidentEnds.merge(record.getIncidentStartRecordID(), record.getRecordID(), Math::max);
        for (CoreEventRecord record : records.values())
            record.setIncidentEndRecordID(incidentEnds.get(record.getIncidentStartRecordID()));
        return records;
    }
}
