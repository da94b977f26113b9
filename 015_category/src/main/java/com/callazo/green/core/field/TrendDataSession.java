package com.callazo.green.core.field;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.BACnetDecodeLogRecord;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.TrendAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A data session's time machine of trends. While a session uses one (see
 * CoreDataSession.useTrendDataSession), the nodes it asks to make fresh are requests for their
 * values at the session's time, taken from the trend logs that log them (see WireTracer) rather
 * than from the field. When the session waits for its deferred nodes (CoreDataSession
 * getDeferredNodes) the requests are resolved to their trends, and the samples of each trend
 * log within the range are read once from the log buffer of its trend log object in the device
 * that controls it (ReadRange by sequence number) and cached. A request's value is then the last
 * sample taken at or before the time; it has none (null) before the first.
 */
public class TrendDataSession {
    private static final int PROP_LOG_BUFFER = 131;
    private static final short PROP_RECORD_COUNT = 141;
    private static final short PROP_TOTAL_RECORD_COUNT = 145;
    /** Records asked for in one ReadRange. */
    private static final int READ_RANGE_COUNT = 15;

    private long startTime;
    private long endTime;
    private long time;
    /** The space between samples of "tds auto", 100 seconds unless set. */
    private long tickMillis = 100000L;
    /** Requests not yet resolved, by path. */
    private final Map<String, CoreNode> requests = new LinkedHashMap<String, CoreNode>();
    private int numberOfRequests;
    private final List<CoreNode> unknown = new ArrayList<CoreNode>();
    private final Map<String, HistorianTrendAdapter> adapters = new LinkedHashMap<String, HistorianTrendAdapter>();
    /** One adapter per trend log (by path), the key of its samples in the cache. */
    private final Map<String, TrendAdapter> trends = new LinkedHashMap<String, TrendAdapter>();
    private final Map<TrendAdapter, List<TimeMachineSample>> cache = new LinkedHashMap<TrendAdapter, List<TimeMachineSample>>();
    private long resolveTime;
    private long buildCacheTime;
    private ProgressReporter reporter;

    /** A session whose range is the last 8 hours and whose time is now. */
    public TrendDataSession() {
        endTime = System.currentTimeMillis();
        startTime = endTime - 8 * 60 * 60 * 1000L;
        time = endTime;
    }

    /** Told of the reading of trend logs from now on. */
    public synchronized void registerProgressReporter(ProgressReporter reporter) {
        this.reporter = reporter;
    }

    /** Asks for the node's value at the session's time (see CoreNode.makeFresh). */
    public synchronized void request(CoreNode node) {
        if (adapters.containsKey(node.getPath()) || requests.containsKey(node.getPath())
                || unknown.stream().anyMatch(n -> n.getPath().equals(node.getPath())))
            return;
        requests.put(node.getPath(), node);
        numberOfRequests++;
    }

    /**
     * The samples kept are those taken within the range (ms); a new range drops them, to be read
     * again.
     */
    public synchronized void setRange(long start, long end) {
        startTime = start;
        endTime = end;
        cache.clear();
    }

    public synchronized void setTime(long time) {
        this.time = time;
    }

    public synchronized long getTime() {
        return time;
    }

    public synchronized long getEndTime() {
        return endTime;
    }

    public synchronized int getTicks(TimeUnit unit) {
        return (int) unit.convert(tickMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void setTicks(int ticks, TimeUnit unit) {
        tickMillis = unit.toMillis(ticks);
    }

    public synchronized String showRangeInfo() {
        return new Date(startTime) + " to " + new Date(endTime);
    }

    public synchronized String showTimeInfo() {
        return new Date(time).toString();
    }

    public synchronized String showTickInfo() {
        return getTicks(TimeUnit.SECONDS) + " seconds";
    }

    /** The requests not yet resolved to a trend. */
    public synchronized Set<CoreNode> getRequestList() {
        return new LinkedHashSet<CoreNode>(requests.values());
    }

    /** How many nodes have been asked for in all. */
    public synchronized int getNumberOfRequests() {
        return numberOfRequests;
    }

    /** The requests no trend logs. */
    public synchronized List<CoreNode> getUnknownList() {
        return new ArrayList<CoreNode>(unknown);
    }

    /** The requests with the trends that give their values. */
    public synchronized List<HistorianTrendAdapter> getHistorianTrendAdapterList() {
        return new ArrayList<HistorianTrendAdapter>(adapters.values());
    }

    /** The trends whose samples have been read. */
    public synchronized Set<TrendAdapter> getCacheKeys_test() {
        return new LinkedHashSet<TrendAdapter>(cache.keySet());
    }

    /** The samples kept of the trend, oldest first; null when they could not be read. */
    public synchronized List<TimeMachineSample> getCacheData_test(TrendAdapter trend) {
        return cache.get(trend);
    }

    /** How long the last resolving of requests took (ms). */
    public synchronized long getResolveTime() {
        return resolveTime;
    }

    /** How long the last reading of trend logs took (ms). */
    public synchronized long getBuildCacheTime() {
        return buildCacheTime;
    }

    /** Whether the node is a request resolved to a trend, whose value comes from this session (see valueOf). */
    public synchronized boolean covers(CoreNode node) {
        return adapters.containsKey(node.getPath());
    }

    /** The value of a request at the session's time: the last sample at or before it; null when there is none. */
    public synchronized String valueOf(CoreNode node) {
        HistorianTrendAdapter adapter = adapters.get(node.getPath());
        List<TimeMachineSample> samples = adapter == null ? null : cache.get(adapter.getTrendAdapter());
        String value = null;
        if (samples != null) {
            for (TimeMachineSample sample : samples) {
                if (sample.getTime() > time)
                    break;
                if (sample.getValue() != null)
                    value = sample.getValue();
            }
        }
        return value;
    }

    /** Resolves the requests to their trends and reads the trend logs not read yet. */
    public synchronized void update() {
        CJTimer timer = new CJTimer();
        for (CoreNode node : requests.values()) {
            try {
                CoreNode trend = WireTracer.createWireTracer(node).findRelevantTrend(node);
                TrendAdapter adapter = trends.get(trend.getPath());
                if (adapter == null) {
                    adapter = TrendAdapter.getMyAdapter(trend);
                    trends.put(trend.getPath(), adapter);
                }
                adapters.put(node.getPath(), new HistorianTrendAdapter(node, adapter));
            } catch (CJException e) {
                unknown.add(node);
            }
        }
        requests.clear();
        resolveTime = timer.elapsed(TimeUnit.MILLISECONDS);

        timer.clear();
        List<HistorianTrendAdapter> toRead = new ArrayList<HistorianTrendAdapter>();
        for (HistorianTrendAdapter adapter : adapters.values()) {
            if (!cache.containsKey(adapter.getTrendAdapter()))
                toRead.add(adapter);
        }
        if (toRead.isEmpty())
            return;
        if (reporter != null) {
            reporter.addOperations(1);
            reporter.beginOperation("Reading " + toRead.size() + " trend logs");
            reporter.setTotalSteps(toRead.size());
        }
        for (HistorianTrendAdapter adapter : toRead) {
            TrendAdapter trend = adapter.getTrendAdapter();
            if (!cache.containsKey(trend)) {
                CJTimer one = new CJTimer();
                List<TimeMachineSample> samples = read(trend.getNode());
                cache.put(trend, samples);
                for (HistorianTrendAdapter other : adapters.values()) {
                    if (other.getTrendAdapter() == trend) {
                        other.samples = samples == null ? -1 : samples.size();
                        other.retrieveMillis = one.elapsed(TimeUnit.MILLISECONDS);
                    }
                }
            }
            if (reporter != null)
                reporter.updateSteps(1);
        }
        if (reporter != null)
            reporter.operationComplete();
        buildCacheTime = timer.elapsed(TimeUnit.MILLISECONDS);
    }

    /**
     * The samples of the trend log taken within the range, oldest first, read from its trend log
     * object (its object_identifier) in the device that controls it; null when they can't be read.
     */
    private List<TimeMachineSample> read(CoreNode log) {
        try {
            CoreNode found = log.findMyControlDevice();
            if (!(found instanceof CoreHWDevice))
                return null;
            String devid = ((CoreHWDevice) found).getDeviceId();
            String objid = log.getChild("object_identifier").getValueString();
            String device = BACnet.intToString(RPUtility.parseObjectId(devid));
            String object = BACnet.intToString(RPUtility.parseObjectId(objid));
            List<TimeMachineSample> samples = new ArrayList<TimeMachineSample>();
            ConnectionSession session = ConnectionManager.connectTo(found);
            try {
                Connection connection = session.getConnection();
                long total = RPUtility.readProperty(connection, devid, objid, PROP_TOTAL_RECORD_COUNT, -1).decodeUnsignedAsLong(-1);
                long count = RPUtility.readProperty(connection, devid, objid, PROP_RECORD_COUNT, -1).decodeUnsignedAsLong(-1);
                long next = total - count + 1;
                while (next <= total) {
                    BACnetReadRangeContainer range = new BACnetReadRangeContainer(device, object, PROP_LOG_BUFFER);
                    range.setBySequence((int) next, READ_RANGE_COUNT);
                    RPUtility.processorOf(connection).processRequest(new BACnetServiceRequest(BACnetServiceRequest.READ_RANGE, 0, range, null));
                    ASNBuffer ack = (ASNBuffer) range.getBuffer();
                    ack.decodeBitStringAsLong(3);
                    int items = ack.decodeUnsigned(4);
                    ack.decodeOpen(5);
                    for (int i = 0; i < items; i++) {
                        CoreTrendRecord record = BACnetDecodeLogRecord.decode(ack);
                        long taken = record.getTimestamp().getTime();
                        if (taken >= startTime && taken <= endTime) {
                            int type = record.getValueType();
                            boolean hasValue = type >= 1 && type <= 6 || type == 10;
                            samples.add(new TimeMachineSample(taken, hasValue ? record.getRawValue() : null, type, record.getStatusFlags()));
                        }
                    }
                    ack.decodeClose(5);
                    long first = ack.isContext(6) ? ack.decodeUnsignedAsLong(6) : next;
                    if (items == 0)
                        break;
                    next = first + items;
                }
            } finally {
                session.disconnect();
            }
            samples.sort((a, b) -> Long.compare(a.getTime(), b.getTime()));
            return samples;
        } catch (CJException | CommException e) {
            return null;
        }
    }
}
