package com.callazo.green.core.database;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The core's trend database: the samples of each trend log, kept in the data directory's
 * "trends" folder in one file per trend log, named by the log node's database id. Each line is
 * one sample: sequence number, time (milliseconds), value type, status flags and value, separated
 * by tabs. Samples added are written on commit.
 */
public class TrendDB extends BaseDB {
    static final String DIRECTORY = "trends";
    static final String SUFFIX = ".trend";

    private final Map<MetaDataObject, List<CoreTrendRecord>> pending = new LinkedHashMap<MetaDataObject, List<CoreTrendRecord>>();

    public TrendDB() {
        super("trend", DIRECTORY, "Core trend store");
    }

    private File getFile(long dbid) throws DatabaseException {
        File dataDir = CoreDatabaseServer.getDataDir();
        if (dataDir == null)
            throw new DatabaseException("The trend database is not available");
        return new File(new File(dataDir, DIRECTORY), dbid + SUFFIX);
    }

    /**
     * What the database holds of the trend log at the path.
     * @param create whether a trend log without samples yet is made known (else null is given for it)
     * @throws DatabaseException when the database is not available or cannot be read
     */
    public synchronized MetaDataObject selectMetaData(CoreDataSession session, String trendLogPath, boolean create) throws DatabaseException {
        if (!CoreDatabaseServer.isDatabaseAvailable() || CoreDatabaseServer.getNodeValue(trendLogPath) == null)
            throw new DatabaseException("No trend log " + trendLogPath);
        long dbid = CoreDatabaseServer.getDbid(trendLogPath);
        for (MetaDataObject known : pending.keySet()) {
            if (known.getDbid() == dbid)
                return known;
        }
        File file = getFile(dbid);
        if (!file.isFile()) {
            if (!create)
                return null;
            try {
                Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), new byte[0]);
            } catch (IOException e) {
                throw new DatabaseException("Cannot create " + file + ": " + e.getMessage());
            }
            return new MetaDataObject(trendLogPath, dbid, 0, 0);
        }
        long count = 0;
        long last = 0;
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isEmpty())
                    continue;
                count++;
                last = Long.parseLong(line.substring(0, line.indexOf('\t')));
            }
        } catch (IOException | RuntimeException e) {
            throw new DatabaseException("Cannot read " + file + ": " + e);
        }
        return new MetaDataObject(trendLogPath, dbid, last, count);
    }

    /**
     * Adds samples to the trend log, to be written on commit. Sequence numbers go on from the
     * log's last: a sample numbered at or below it gets the next one.
     */
    public synchronized void addRecords(MetaDataObject mdo, List<CoreTrendRecord> records) {
        List<CoreTrendRecord> list = pending.computeIfAbsent(mdo, k -> new ArrayList<CoreTrendRecord>());
        long last = mdo.getLastSequenceNumber();
        for (CoreTrendRecord record : records) {
            if (record.getSequenceNumber() <= last)
                record.setSequenceNumber(last + 1);
            last = record.getSequenceNumber();
            list.add(record);
        }
        mdo.recordsAdded(records.size(), last);
    }

    /**
     * Writes the samples added since the last commit.
     * @throws DatabaseException when a trend file cannot be written
     */
    public synchronized void commit() throws DatabaseException {
        try {
            for (Map.Entry<MetaDataObject, List<CoreTrendRecord>> entry : pending.entrySet()) {
                File file = getFile(entry.getKey().getDbid());
                Files.createDirectories(file.getParentFile().toPath());
                try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    for (CoreTrendRecord record : entry.getValue()) {
                        out.write(record.getSequenceNumber() + "\t" + record.getTimestamp().getTime() + "\t" + record.getValueType() + "\t"
                                + record.getStatusFlags() + "\t" + record.getRawValue().replace('\t', ' ').replace('\n', ' ') + "\n");
                    }
                }
            }
        } catch (IOException e) {
            throw new DatabaseException("Cannot write trend samples: " + e.getMessage());
        } finally {
            pending.clear();
        }
    }

    /**
     * Deletes every sample of the trend log, those not yet committed as well.
     * @throws DatabaseException when the trend file cannot be emptied
     */
    public synchronized void deleteAllRecords(MetaDataObject mdo) throws DatabaseException {
        pending.remove(mdo);
        File file = getFile(mdo.getDbid());
        try {
            if (file.isFile())
                Files.write(file.toPath(), new byte[0]);
        } catch (IOException e) {
            throw new DatabaseException("Cannot empty " + file + ": " + e.getMessage());
        }
        mdo.cleared();
    }

    /**
     * Makes up samples for each trend log: numDays days up to now, samplesPerDay a day, one every
     * sampleInterval minutes, following a daily curve (low at night, high in the afternoon) with a
     * little noise. Each log's samples are committed before the next log; a line per log is
     * written to out.
     * @throws DatabaseException when the database is not available or cannot be written
     */
    public void generateAndInsertSamples(CoreDataSession session, int sampleInterval, int samplesPerDay, int numDays,
                                         List<String> trendLogPaths, PrintWriter out) throws DatabaseException {
        long total = (long) samplesPerDay * numDays;
        long stepMillis = sampleInterval * 60000L;
        long start = System.currentTimeMillis() - total * stepMillis;
        Calendar cal = Calendar.getInstance();
        for (String path : trendLogPaths) {
            MetaDataObject mdo = selectMetaData(session, path, true);
            List<CoreTrendRecord> records = new ArrayList<CoreTrendRecord>();
            for (long i = 1; i <= total; i++) {
                Date time = new Date(start + i * stepMillis);
                cal.setTime(time);
                double hour = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0;
                double value = 70 - 8 * Math.cos(2 * Math.PI * (hour - 3) / 24) + (Math.random() - 0.5);
                CoreTrendRecord record = new CoreTrendRecord();
                record.setValueType(2);
                record.setRawValue(String.format(java.util.Locale.ROOT, "%.2f", value));
                record.setTimestamp(time);
                records.add(record);
                if (records.size() >= 10000) {
                    addRecords(mdo, records);
                    commit();
                    records.clear();
                }
            }
            addRecords(mdo, records);
            commit();
            out.println(path + ": " + total + " samples");
        }
    }

    /**
     * The samples the database holds of the trend log (those not yet committed left out), oldest first.
     * @throws DatabaseException when the trend file cannot be read
     */
    public synchronized List<CoreTrendRecord> selectRecords(MetaDataObject mdo) throws DatabaseException {
        File file = getFile(mdo.getDbid());
        List<CoreTrendRecord> records = new ArrayList<CoreTrendRecord>();
        if (!file.isFile())
            return records;
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isEmpty())
                    continue;
                String[] f = line.split("\t", 5);
                CoreTrendRecord record = new CoreTrendRecord();
                record.setSequenceNumber(Long.parseLong(f[0]));
                record.setTimestamp(new Date(Long.parseLong(f[1])));
                record.setValueType(Integer.parseInt(f[2]));
                record.setStatusFlags(Integer.parseInt(f[3]));
                record.setRawValue(f.length > 4 ? f[4] : "");
                records.add(record);
            }
        } catch (IOException | RuntimeException e) {
            throw new DatabaseException("Cannot read " + file + ": " + e);
        }
        return records;
    }

    /** The number of trend logs the database holds samples for (has a file for). */
    public int getTrendSourceCount() throws DatabaseException {
        File[] files = getFile(0).getParentFile().listFiles((dir, name) -> name.endsWith(SUFFIX));
        return files == null ? 0 : files.length;
    }

    /** The number of samples the database holds. */
    public long getTrendSampleCount() throws DatabaseException {
        File[] files = getFile(0).getParentFile().listFiles((dir, name) -> name.endsWith(SUFFIX));
        long count = 0;
        for (File file : files == null ? new File[0] : files) {
            try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                while (in.readLine() != null)
                    count++;
            } catch (IOException e) {
                throw new DatabaseException("Cannot read " + file + ": " + e.getMessage());
            }
        }
        return count;
    }
}
