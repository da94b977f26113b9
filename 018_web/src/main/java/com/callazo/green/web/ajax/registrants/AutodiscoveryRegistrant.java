/*
 * Routes browser AJAX requests for the autodiscovery page to a CcnWeb2DiscoveryManager created for
 * this session. handleQuery maps the "command" parameter to a Command constant. It then either
 * returns payloads from the manager or drives the manager's UI discover worker to skip a bus, skip
 * an element or stop a scan. handleChange passes client edits to that same worker. Scan and
 * download requests first turn each nested "command" parameter into a de-duplicated list of
 * AddressRange values. The manager lives as long as the registrant and is closed in close, after
 * the superclass has closed.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.AddressRange;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.web.ajax.payload.SimpleXmlDocumentPayload;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.ccn.autodiscovery.ccnweb2.CcnWeb2DiscoveryManager;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AutodiscoveryRegistrant extends CjxRegistrant
{
    private static final CJTrace trace = new CJTrace(AutodiscoveryRegistrant.class);
    /**
     * Names of query parameters. startBus through endDevice are read from each nested range
     * parameter, while busNumber and deviceNumber feed the skip commands.
     */
    public static final String startBus      = "startbus";
    public static final String endBus        = "endbus";
    public static final String startDevice   = "startdevice";
    public static final String endDevice     = "enddevice";
    public static final String busNumber     = "busnumber";
    public static final String deviceNumber  = "devicenumber";
    public static final String command       = "command";
    public static final String geoDbid       = "geoDbid";
    /**
     * Created in the constructor and shared by every handler; close releases it.
     */
    CcnWeb2DiscoveryManager discoveryManager;


    /**
     * Constant names must match the client's command string exactly. A constant with no case in
     * handleQuery, such as reqDevs's neighbour applyChanges, falls through to the empty list
     * returned at the end.
     */
    public static enum Command{download, download_marked, scanRange, reqDevs, reqStat, applyChanges,
                                skipBus, skipElement, cancel, findAll, getLog, sort};
    public AutodiscoveryRegistrant(WebBrowserSession wbs)
    {
        super(wbs);
        this.discoveryManager = new CcnWeb2DiscoveryManager(wbs);
    }


    public List handleQuery(XValueQueryPayload queryPayload)
    {
        if (trace.general)
            trace.info("handleQuery: queryPayload=["+queryPayload.toString()+"]");

        final QueryParameters parms = queryPayload.getParms();
        // An unknown command string makes valueOf throw IllegalArgumentException. This happens
        // before the try block, so the exception reaches the caller unchanged.
        Command discoveyCommand = Command.valueOf(parms.getParameter(command).getValue());

        if(trace.general)
            trace.info("handleQuery. command=["+discoveyCommand+"]");
        try{
            switch(discoveyCommand){
                case download:
                    return handleDownload(parms);
                case download_marked:
                    return handleDownloadMarked();
                case scanRange:
                    // The session is flagged as having a downloadable change before the scan is
                    // configured and started.
                    wbs.setDownloadableChange(true);
                    return handleRangeScan(parms);
                case findAll:
                    return findAllDevices(parms);
                case reqDevs:
                    return requestDiscoveredDevices();
                case reqStat:
                    return requestStatus();
                case getLog:
                    return requestLog();
                case sort:
                    return sort(parms);
                case skipBus:
                    // parseInt throws NumberFormatException for a non-numeric bus number; the
                    // catch below rethrows it.
                    discoveryManager.getUiDiscoverWorker().skipBus(Integer.parseInt(parms.getParameter(busNumber).getValue()));
                    break;
                case skipElement:
                    discoveryManager.getUiDiscoverWorker().skipElement(Integer.parseInt(parms.getParameter(busNumber).getValue()),
                                                                       Integer.parseInt(parms.getParameter(deviceNumber).getValue()));
                    break;
                case cancel:
                    discoveryManager.getUiDiscoverWorker().stopScan();
                    break;
            }
        }
        catch(RuntimeException e){
            // A ZombieException from the data session becomes an empty reply; every other runtime
            // exception propagates.
            if(e instanceof CoreDataSession.ZombieException) {
                return Collections.EMPTY_LIST;
            }
            else {
                throw e;
            }
        }

        // Skip and cancel commands, and constants with no case, answer with a new empty list.
        return new ArrayList();
    }

    /**
     * If the worker reports a downloadable change in the change set, the session is flagged first,
     * then the worker's update payloads are collected. A runtime failure is shown to the user with
     * code 3000 and traced, and the list stays empty.
     */
    public List<SimpleXmlStringPayload> handleChange(XValueChangesetPayload changesetPayload)
    {
        final List<SimpleXmlStringPayload> messagePayloads = new ArrayList<SimpleXmlStringPayload>();
        try{
            if(discoveryManager.getUiDiscoverWorker().hasDownloadableChange(changesetPayload.getChangeSet()))
                wbs.setDownloadableChange(true);
            messagePayloads.addAll(discoveryManager.getUiDiscoverWorker().update(changesetPayload.getChangeSet()));
        }
        catch(RuntimeException e){
            wbs.notifyUserOfError(3000, e);
            if(trace.on){
                trace.error("Problem applying changes to autodiscovery device data.", e);
            }
        }
        return messagePayloads;
    }

    /**
     * The range list, geo id and table flag are all stored on the manager before start is called.
     * Long.parseLong throws for a missing or non-numeric geoDbid. Boolean.parseBoolean yields
     * false for anything but "true" in any case, including null.
     */
    private List<SimpleXmlStringPayload> handleRangeScan(QueryParameters parms) {
        final List<SimpleXmlStringPayload> messagePayloads = new ArrayList<SimpleXmlStringPayload>();
        final List<AddressRange> simpleRanges = createAddressRangeList(parms);
        final QueryParameter geoDbidParameter = parms.getParameter(geoDbid);
        final QueryParameter discoverTablesParameter = parms.getParameter("discoverTables");
        discoveryManager.setScanRangeList(simpleRanges);
        discoveryManager.setGeoDbid(Long.parseLong(geoDbidParameter.getValue()));
        discoveryManager.setDiscoverTables(Boolean.parseBoolean(discoverTablesParameter.getValue()));
        discoveryManager.start();
        // The reply is the single device-count payload for the requested ranges.
        messagePayloads.add(discoveryManager.getScanRangeDeviceCount(simpleRanges));
        return messagePayloads;
    }

    private List<SimpleXmlStringPayload> handleDownload(QueryParameters parms) {
        final List<SimpleXmlStringPayload> messagePayloads = new ArrayList<SimpleXmlStringPayload>();
        List<AddressRange> simpleRanges = createAddressRangeList(parms);
        QueryParameter geoDbidParameter = parms.getParameter(geoDbid);
        // Only starts the download; the reply list is always empty.
        discoveryManager.initiateDownload(simpleRanges, Long.parseLong(geoDbidParameter.getValue()));

        return messagePayloads;
    }

    private List<SimpleXmlStringPayload> handleDownloadMarked() {
        discoveryManager.initiateDownloadMarked();
        return new ArrayList<SimpleXmlStringPayload>();
    }

    /**
     * Each child named "command" supplies four integers in the order start bus, end bus, start
     * device, end device. A range already in the list, judged by contains, is skipped, and first
     * occurrences keep their order. For example, two children both giving 1,1,0,10 yield one
     * range. No children yield an empty list.
     */
    private List<AddressRange> createAddressRangeList(QueryParameters parms) {
        AddressRange nextRange;
        final List<AddressRange> simpleRanges = new ArrayList<AddressRange>();
        QueryParameter[] rangeParameters = parms.getParameters("command");
        for(int i = 0; i < rangeParameters.length; i++){
            nextRange = new AddressRange(Integer.parseInt(rangeParameters[i].getParameter(startBus).getValue()),
                                         Integer.parseInt(rangeParameters[i].getParameter(endBus).getValue()),
                                     Integer.parseInt(rangeParameters[i].getParameter(startDevice).getValue()),
                                     Integer.parseInt(rangeParameters[i].getParameter(endDevice).getValue()));
            if(!simpleRanges.contains(nextRange))
                simpleRanges.add(nextRange);
        }
        return simpleRanges;
    }

    /**
     * Copies findAssigned's results into a new list, then clears the list that findAssigned
     * returned.
     */
    private List<SimpleXmlStringPayload> findAllDevices(QueryParameters sortParams) {
        List<SimpleXmlStringPayload> messagePayloads = new ArrayList<SimpleXmlStringPayload>();
        List<SimpleXmlStringPayload> assignedDevicePayloads = discoveryManager.findAssigned(sortParams);
        messagePayloads.addAll(assignedDevicePayloads);
        assignedDevicePayloads.clear();
        return messagePayloads;
    }

    /**
     * Same copy-then-clear pattern as findAllDevices, but with document payloads from the
     * manager's sort.
     */
    private List<SimpleXmlDocumentPayload> sort(QueryParameters sortParams) {
        List<SimpleXmlDocumentPayload> messagePayloads = new ArrayList<SimpleXmlDocumentPayload>();
        List<SimpleXmlDocumentPayload> assignedDevicePayloads = discoveryManager.sort(sortParams);
        messagePayloads.addAll(assignedDevicePayloads);
        assignedDevicePayloads.clear();
        return messagePayloads;
    }

    private List<SimpleXmlStringPayload> requestDiscoveredDevices() {
        List<SimpleXmlStringPayload> messagePayloads = new ArrayList<SimpleXmlStringPayload>();
        List<SimpleXmlStringPayload> discoveredDevices;

        // Each device list is copied, then cleared, so the payloads returned by
        // getDiscoveredDeviceList are emptied after this call.
        if(discoveryManager != null){
            discoveredDevices = discoveryManager.getDiscoveredDeviceList();
            if(trace.general && discoveredDevices.size() > 0)
                trace.info("Returning "+discoveredDevices.size()+" to client.");
            messagePayloads.addAll(discoveredDevices);
            discoveredDevices.clear();
        }
        return messagePayloads;
    }

    private List<SimpleXmlStringPayload> requestStatus()
    {
        List<SimpleXmlStringPayload> messagePayloads = new ArrayList<SimpleXmlStringPayload>();
        List<SimpleXmlStringPayload> discoveryStatusList;

        if(discoveryManager != null){
            discoveryStatusList = discoveryManager.getAutoDiscoveryStatusList();
            // Locking on the status list itself makes the read-and-clear a single step for any
            // code that also synchronizes on it. Only the first entry is returned and all entries
            // are dropped. For example, three queued statuses give the client the first one and
            // discard the other two.
            synchronized (discoveryStatusList){
                if(discoveryStatusList.size() > 0){
                    messagePayloads.add(discoveryStatusList.get(0));
                    discoveryStatusList.clear();
                }
            }
        }
        return messagePayloads;
    }

    private List<SimpleXmlStringPayload> requestLog()
    {
        return discoveryManager.getLog();
    }

    @Override
    public void close(){
        // The superclass closes before the manager does.
        super.close();
        if(discoveryManager != null)
            discoveryManager.close();
    }
}
