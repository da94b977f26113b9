package com.callazo.green.core.trend;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.category.TrendCategory;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;

/**
 * What the trend historian offers the rest of the core: the samples the trend database keeps of
 * trend logs.
 */
public class TrendHistorianAPIs {
    private TrendHistorianAPIs() {
    }

    /** Records asked for in one ReadRange; the answer fits the smallest usual APDU of 480. */
    static final int READ_RANGE_COUNT = 15;
    private static final int PROP_LOG_BUFFER = 131;
    private static final short PROP_RECORD_COUNT = 141;
    private static final short PROP_TOTAL_RECORD_COUNT = 145;

    /**
     * Copies the records of the trend logs at the node and below it whose samples the trend
     * database keeps (see TrendAdapter.isHistorical) from the log buffers of their trend log
     * objects (their object_identifier) in the devices that control them into the trend
     * database: the records after the last one stored, read by sequence number with ReadRange.
     * The records keep the sequence numbers the device gave them.
     * @throws TrendHistorianServiceException for the first trend log whose records can't be read or stored (those before it are stored)
     */
    public static void logTrendsBelow(CoreNode node) throws TrendHistorianServiceException {
        java.util.List<CoreNode> logs = new java.util.ArrayList<CoreNode>();
        collectHistorical(node, logs);
        for (CoreNode log : logs)
            logTrends(log);
    }

    private static void collectHistorical(CoreNode node, java.util.List<CoreNode> logs) {
        if (TrendAdapter.isTrendNode(node) && TrendAdapter.getMyAdapter(node).isHistorical())
            logs.add(node);
        for (CoreNode child : node.getChildren())
            collectHistorical(child, logs);
    }

    private static void logTrends(CoreNode log) throws TrendHistorianServiceException {
        try {
            CoreNode found = log.findMyControlDevice();
            if (!(found instanceof com.callazo.green.core.data.CoreHWDevice) || ((com.callazo.green.core.data.CoreHWDevice) found).getDeviceId().isEmpty())
                throw new com.callazo.green.common.CJException("No BACnet device holds the trend log");
            String devid = ((com.callazo.green.core.data.CoreHWDevice) found).getDeviceId();
            String objid = log.getChild("object_identifier").getValueString();
            String device = com.callazo.green.comm.bacnet.protocol.BACnet.intToString(com.callazo.green.core.comm.RPUtility.parseObjectId(devid));
            String object = com.callazo.green.comm.bacnet.protocol.BACnet.intToString(com.callazo.green.core.comm.RPUtility.parseObjectId(objid));
            TrendDB db = com.callazo.green.core.data.CoreDatabaseServer.getTrendDB();
            MetaDataObject mdo = db.selectMetaData(log.getSession(), log.getPath(), true);
            com.callazo.green.core.comm.connection.ConnectionSession session = com.callazo.green.core.comm.connection.ConnectionManager.connectTo(found);
            try {
                com.callazo.green.core.comm.connection.Connection connection = session.getConnection();
                long total = com.callazo.green.core.comm.RPUtility.readProperty(connection, devid, objid, PROP_TOTAL_RECORD_COUNT, -1).decodeUnsignedAsLong(-1);
                long count = com.callazo.green.core.comm.RPUtility.readProperty(connection, devid, objid, PROP_RECORD_COUNT, -1).decodeUnsignedAsLong(-1);
                long next = Math.max(mdo.getLastSequenceNumber() + 1, total - count + 1);
                java.util.List<CoreTrendRecord> records = new java.util.ArrayList<CoreTrendRecord>();
                while (next <= total) {
                    com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer range =
                            new com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer(device, object, PROP_LOG_BUFFER);
                    range.setBySequence((int) next, READ_RANGE_COUNT);
                    com.callazo.green.core.comm.RPUtility.processorOf(connection).processRequest(new com.callazo.green.comm.bacnet.service.BACnetServiceRequest(
                            com.callazo.green.comm.bacnet.service.BACnetServiceRequest.READ_RANGE, 0, range, null));
                    com.callazo.green.comm.bacnet.protocol.ASNBuffer ack = (com.callazo.green.comm.bacnet.protocol.ASNBuffer) range.getBuffer();
                    ack.decodeBitStringAsLong(3);
                    int items = ack.decodeUnsigned(4);
                    java.util.List<CoreTrendRecord> read = new java.util.ArrayList<CoreTrendRecord>();
                    ack.decodeOpen(5);
                    for (int i = 0; i < items; i++)
                        read.add(BACnetDecodeLogRecord.decode(ack));
                    ack.decodeClose(5);
                    long first = ack.isContext(6) ? ack.decodeUnsignedAsLong(6) : next;
                    for (int i = 0; i < read.size(); i++)
                        read.get(i).setSequenceNumber(first + i);
                    records.addAll(read);
                    if (items == 0)
                        break;
                    next = first + items;
                }
                db.addRecords(mdo, records);
                db.commit();
            } finally {
                session.disconnect();
            }
        } catch (com.callazo.green.common.CJException | com.callazo.green.comm.CommException e) {
            throw new TrendHistorianServiceException("Failed to store the trends of " + log.getPath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Deletes every sample of the trend logs at the node and below it (the nodes of a trend type,
     * see TrendCategory); trend logs without samples are left as they are.
     * @throws DatabaseException when the trend database is not available or a trend file cannot be emptied
     */
    public static void deleteAllTrendLogTrends(CoreNode node) throws DatabaseException {
        TrendDB db = com.callazo.green.core.data.CoreDatabaseServer.getTrendDB();
        if (TrendCategory.isTrend(node.getNodeType())) {
            MetaDataObject mdo = db.selectMetaData(node.getSession(), node.getPath(), false);
            if (mdo != null)
                db.deleteAllRecords(mdo);
        }
        for (CoreNode child : node.getChildren())
            deleteAllTrendLogTrends(child);
    }
}
