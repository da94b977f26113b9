package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.TrendDB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

/**
 * Figures about the whole system: the devices counted against the licensed device limit, the
 * trend database, and how long a full export and import of the system would take.
 */
public class SystemStats {
    /** The figures; a limit of -1 means no limit. */
    public static class StatsBean {
        public int limit;
        public int bacnetDeviceCount;
        public int ccnDeviceCount;
        public int totalDeviceCount;
        public int canAddThisManyDevices;
        public int trendSourceCount;
        public long trendSampleCount;
        public int exportTimeEstimate;
        public int importTimeEstimate;
    }

    /**
     * Gathers the figures. The device limit is the licence's (Feature.SystemDeviceLimit). BACnet
     * devices are the nodes of the network tree with a BACnet device id; the node store has no CCN
     * device kind, so there are no CCN devices. The estimates, in whole minutes (at least 1), are
     * timed: the node store is written out and read back once.
     * @throws CJException when the core database is not available
     */
    public StatsBean getStats() throws CJException {
        if (!CoreDatabaseServer.isDatabaseAvailable())
            throw new CJException("The core database is not available");
        StatsBean b = new StatsBean();
        b.limit = Feature.SystemDeviceLimit.intValue();
        Map<String, String> devices = com.callazo.green.core.database.CoreDatabaseServer.getNodesWithChild("~deviceid");
        for (String path : devices.keySet()) {
            if (path.startsWith("/trees/network/"))
                b.bacnetDeviceCount++;
        }
        b.ccnDeviceCount = 0;
        b.totalDeviceCount = b.bacnetDeviceCount + b.ccnDeviceCount;
        b.canAddThisManyDevices = b.limit == -1 ? Integer.MAX_VALUE : Math.max(0, b.limit - b.totalDeviceCount);
        TrendDB trendDB = CoreDatabaseServer.getTrendDB();
        b.trendSourceCount = trendDB.getTrendSourceCount();
        b.trendSampleCount = trendDB.getTrendSampleCount();
        timeExportAndImport(b);
        return b;
    }

    private void timeExportAndImport(StatsBean b) throws CJException {
        Properties nodes = new Properties();
        nodes.putAll(com.callazo.green.core.database.CoreDatabaseServer.getNodesBelow("/"));
        File tmp = null;
        try {
            tmp = File.createTempFile("systemstats", ".properties");
            long start = System.currentTimeMillis();
            try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
                nodes.store(out, null);
            }
            long written = System.currentTimeMillis();
            Properties read = new Properties();
            try (InputStream in = Files.newInputStream(tmp.toPath())) {
                read.load(in);
            }
            long done = System.currentTimeMillis();
            b.exportTimeEstimate = (int) Math.max(1, (written - start + 59999) / 60000);
            b.importTimeEstimate = (int) Math.max(1, (done - written + 59999) / 60000);
        } catch (IOException e) {
            throw new CJException("Cannot time the export: " + e.getMessage(), e);
        } finally {
            if (tmp != null)
                tmp.delete();
        }
    }
}
