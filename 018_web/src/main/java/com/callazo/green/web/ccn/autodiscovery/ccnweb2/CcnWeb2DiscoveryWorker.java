/*
 * Runs one web user's CCN device discovery session and turns its results into XML payloads for the
 * browser. discoverDevices obtains a core discovery worker from the SetupPageContext singleton and
 * hands it the inner DsDiscoveryConsumer, whose callbacks fill the shared status container, the
 * message log, the dataItems map and the device table container. The client then polls
 * getAutoDiscoveryStatus, getLog and getDiscoveredDeviceList to read that state.
 * discoveryInProgress is set by discoverDevices and cleared only when the consumer records a
 * termination status, after which the next status poll resets the status and drops the worker.
 * Client edits come back through update, which changes the cached bean and pushes it to the core,
 * and close undoes the registration made by the constructor.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.ccn.AddressRange;
import com.callazo.green.core.ccn.CoreDiscoveryInterface;
import com.callazo.green.core.ccn.CvuDiscoveryUtility;
import com.callazo.green.core.ccn.DiscoveredDevice;
import com.callazo.green.core.ccn.SetupPageContext;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.tools.AutoDownloadTool;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ajax.payload.SimpleXmlDocumentPayload;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.ccn.autodiscovery.DiscoveryConsumer;
import com.callazo.green.web.ccn.autodiscovery.DiscoveryStatusMessageManager;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChange;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.callazo.green.common.CJIO.js;

public class CcnWeb2DiscoveryWorker
{
    private static final CJTrace trace = new CJTrace(CcnWeb2DiscoveryWorker.class);
    public static final String canceledOrFailureWithData="25";
    public static final String canceledOrFailureNoData="26";
    public static final String operationCompleteWithData="50";
    public static final String operationCompleteNoData="51";
    public static final String mainStatusNoInitialData="70";
    public static final String mainStatusCommFailure="71";

    /**
     * Maps the column id strings sent by the client to table columns, and updateDeviceBean
     * switches on the result. Only these three ids are entered, so any other id maps to null, and
     * switching on null throws NullPointerException; callers must send only these ids.
     */
    protected static Map<String, HdsDiscoveredDeviceContainer.ColId> fieldIdMap = new HashMap<String, HdsDiscoveredDeviceContainer.ColId>();
    static
    {
        fieldIdMap.put(HdsDiscoveredDeviceContainer.ColId.DeviceName.eval(), HdsDiscoveredDeviceContainer.ColId.DeviceName);
        fieldIdMap.put(HdsDiscoveredDeviceContainer.ColId.GeoLocationDisplayPath.eval(), HdsDiscoveredDeviceContainer.ColId.GeoLocationDisplayPath);
        fieldIdMap.put(HdsDiscoveredDeviceContainer.ColId.State.eval(), HdsDiscoveredDeviceContainer.ColId.State);
    }

    private DsDiscoveryConsumer deviceDiscoveryConsumer;
    private DiscoveryObserver tableDiscoveryConsumer;
    /**
     * Insertion-ordered cache of discovered devices, keyed by generateDeviceId. It is the lookup
     * used when client edits arrive.
     */
    private Map dataItems = new LinkedHashMap();
    /**
     * Ordered log of scan messages, read by getLog; each call to the consumer's start() replaces
     * it.
     */
    private DiscoveryStatusMessageManager statusMessageList = new DiscoveryStatusMessageManager();
    private Connection ipConnection;
    private UserSession userSession;
    /**
     * Set by discoverDevices and set back to null by getAutoDiscoveryStatus once the scan has
     * ended; while it is null, the status reports -1 for both counts.
     */
    CoreDiscoveryInterface coreDiscoveryWorker;
    private HdsDiscoveredDeviceContainer discoveredDeviceHds;
    private HdsStatusContainer discoveryStatus;
    private PropertyResource messageLanguageResource;
    private PropertyResource staticText;
    private boolean discoveryInProgress = false;
    private DiscoveryChangeManager discoveryChangeManager;
    /**
     * Counts devices reported through the consumer's update(), except those in states 5 and 2; it
     * is used in the completion and termination messages.
     */
    private int discoveredDeviceCount = 0;
    /**
     * Cleared while update() applies client edits, so the consumer's change() callbacks don't
     * rewrite table rows during that time.
     */
    private boolean enableChanges = true;
    /**
     * Source of string ids for single and error log entries; it is read and then incremented at
     * each use and reset to 0 by the consumer's start().
     */
    private int messageSequenceId = 0;
    /**
     * Passed to every core worker this class creates, so it must be set before discoverDevices or
     * updateDeviceDataInCore is called.
     */
    private boolean discoverTables;

    /**
     * Builds the two locale-specific resource bundles from the operator's locale. It makes the
     * device consumer the change manager's listener, so device change and delete events arrive at
     * its change() and delete(), and registers that same consumer with the singleton page context;
     * close() unregisters it.
     */
    CcnWeb2DiscoveryWorker(Connection ipConnection, UserSession userSession, HdsStatusContainer discoveryStatus)
    {
        this.ipConnection = ipConnection;
        this.userSession = userSession;
        deviceDiscoveryConsumer = new DsDiscoveryConsumer();
        tableDiscoveryConsumer = new DsTableDiscoveryConsumer();
        this.discoveryStatus = discoveryStatus;
        messageLanguageResource = new PropertyResource(userSession.getOperator().getUserLocale(), "MessageLanguageResource");
        staticText = new PropertyResource(userSession.getOperator().getUserLocale(), "StaticText");
        discoveryChangeManager = new DiscoveryChangeManager(userSession);
        discoveryChangeManager.setListener(deviceDiscoveryConsumer);

        discoveredDeviceHds = new HdsDiscoveredDeviceContainer(userSession);

        // Register the user session with the singleton instance variable stored in SetupPageContext.
        SetupPageContext pageContext = SetupPageContext.getInstance();
        pageContext.register(userSession, deviceDiscoveryConsumer);
    }

    public void initializeStatus()
    {
        discoveryStatus.initializeStatusValues(true);
    }

    public boolean isDiscoveryInProgress()
    {
        return discoveryInProgress;
    }

    public DiscoveryConsumer getConsumer()
    {
        return deviceDiscoveryConsumer;
    }

    /**
     * getChangesAndClear hands over the container's pending row changes and resets them, so each
     * poll returns only what changed since the previous poll, wrapped in a one-element list.
     */
    public List<SimpleXmlStringPayload> getDiscoveredDeviceList()
    {
        List<SimpleXmlStringPayload> safeDeviceList = new ArrayList<SimpleXmlStringPayload>();
        safeDeviceList.add(discoveredDeviceHds.getChangesAndClear());
        return safeDeviceList;
    }

    /**
     * Fills both counts from the live worker, for example 12 scanned of 40 gives "12" and "40", or
     * "-1" for each when there is none. It serialises the status before any reset, so the first
     * poll after a scan ends still carries the termination status. Later polls then see the
     * initialised values and -1 counts.
     */
    public List<SimpleXmlStringPayload> getAutoDiscoveryStatus()
    {
        List<SimpleXmlStringPayload> newList = new ArrayList<SimpleXmlStringPayload>();
        discoveryStatus.setDevicesDiscovered(coreDiscoveryWorker == null?"-1":coreDiscoveryWorker.getTotalScanned()+"");
        discoveryStatus.setDevicesToDiscover(coreDiscoveryWorker == null?"-1":coreDiscoveryWorker.getTotalToScan()+"");
        newList.add(new SimpleXmlStringPayload(discoveryStatus.toString()));

        if(!discoveryInProgress)
        {
            discoveryStatus.initializeStatusValues(true);
            coreDiscoveryWorker = null;
        }
        return newList;
    }

    public List<SimpleXmlStringPayload> getLog()
    {
        List<SimpleXmlStringPayload> newList = new ArrayList<SimpleXmlStringPayload>();
        // Copies the whole message log into the status container and serialises the container, so
        // the payload also holds the container's other fields.
        discoveryStatus.setStatusLog(statusMessageList.toHtmlWithTimestamp(false));
        newList.add(new SimpleXmlStringPayload(discoveryStatus.toString()));
        return newList;
    }

    public void discoverDevices(List<AddressRange> scanRangeList, Long geoDbid) throws CJException
    {
        // Set before the scan starts, so status polls during the scan keep the worker and status
        // rather than resetting them.
        discoveryInProgress = true;
        discoveredDeviceCount = 0;
        coreDiscoveryWorker = createCoreDiscoveryInstance(scanRangeList, ipConnection, userSession, geoDbid, discoverTables);
        coreDiscoveryWorker.discover(deviceDiscoveryConsumer);
    }

    /**
     * Shared factory for both full scans and single-device change application; both calls go
     * through the page context singleton.
     */
    private static CoreDiscoveryInterface createCoreDiscoveryInstance(List<AddressRange> addressesToDiscover, Connection ipGateway,
            UserSession userSession, Long geoDbid, boolean discoverTables)
    {
        SetupPageContext pageContext = SetupPageContext.getInstance();
        return pageContext.getCVuDiscovery(addressesToDiscover, ipGateway, userSession, geoDbid, discoverTables);
    }

    void setDiscoverTables(boolean discoverTables)
    {
        this.discoverTables = discoverTables;
    }

    /**
     * Receives core discovery callbacks and change-manager events and writes their results into
     * the outer worker's status, log, cache and table. The skip and cancel fields are volatile so
     * that values set by request calls such as skipBus or cancel become visible to the thread that
     * reads them.
     */
    protected class DsDiscoveryConsumer implements DiscoveryConsumer, DiscoveryChangeListener
    {
        private volatile boolean hasCancelled = false;
        /**
         * Set by failed() and read by complete(), which then appends the point-limit text to the
         * completion message.
         */
        private boolean pointLimitExceeded = false;

        // Bus and element requested to be skipped; -1 means none.
        private volatile int skipEntireBus = -1;
        private volatile int skipBus = -1;
        private volatile int skipElem = -1;

        @Override
        public void start()
        {
            hasCancelled = false;
            skipBus = -1;
            skipElem = -1;
            skipEntireBus = -1;
            statusMessageList = new DiscoveryStatusMessageManager();
            messageSequenceId = 0;

            pointLimitExceeded = false;  // (this discovery operation)
        }

        @Override
        public boolean hasCancelled()
        {
            return hasCancelled || !userSession.isActive();
        }

        /**
         * The only place in this class that clears discoveryInProgress. It is reached from
         * operationHasBeenCanceled, complete and addError, and the next getAutoDiscoveryStatus
         * call then resets the status and drops the worker.
         */
        private void setTerminationStatus(String status)
        {
            discoveryStatus.setTerminationStatus(status);
            discoveryInProgress = false;
        }

        @Override
        public void operationHasBeenCanceled()
        {
            setTerminationStatus(staticText.lookup("Stop_Scan_Message", discoveredDeviceCount + ""));
        }

        /**
         * A device id already in the cache replaces its bean and changes its row. A new id adds a
         * row and registers the device with the change manager, which happens only on first
         * insertion through this path.
         */
        private void updateBeanCache(String deviceId, DiscoveredDevice deviceBean)
        {
            if (dataItems.containsKey(deviceId))
            {
                if (trace.general)
                    trace.info("updateApplyChanges: existing device id=[" + deviceId + "]");
                dataItems.put(deviceId, deviceBean);
                discoveredDeviceHds.changeRow(deviceId, deviceBean);
            }
            else
            {
                if (trace.general)
                    trace.info("updateApplyChanges: new existing device id=[" + deviceId + "]");
                dataItems.put(deviceId, deviceBean);
                discoveredDeviceHds.addRow(deviceId, deviceBean);
                discoveryChangeManager.registerDevice(deviceBean);
            }
        }

        @Override
        public void update(Object object)
        {
            if (trace.general)
                trace.info("update: received discovered device from core.");
            DiscoveredDevice dataItem = (DiscoveredDevice) object;
            String deviceId = generateDeviceId(dataItem);
            if (trace.general)
                trace.info("update: device id=[" + deviceId + "]");

            switch(dataItem.getState())
            {
                // Devices in states 5 and 2 are not reported or counted.
                case 5:
                case 2:
                    break;
                default:
                    // Report all newly discovered devices
                    String message = staticText.lookup("Device_Discovery_Message", dataItem.getEqDisplayName());
                    // js escapes the message before it enters the log; the status field receives
                    // the unescaped text.
                    statusMessageList.endMessage(dataItem.getCcnAddress(), js(message));
                    discoveryStatus.setUserMessage(message);
                    discoveredDeviceCount++;
                    break;
            }

            updateBeanCache(deviceId, dataItem);
        }

        @Override
        public void updateOnApplyChanges(String msg, Object object) throws CJException
        {
            if (trace.general)
                trace.info("updateApplyChanges: received updated device from core.");
            DiscoveredDevice deviceBean = (DiscoveredDevice) object;
            String deviceId = generateDeviceId(deviceBean);
            if (trace.general)
                trace.info("updateApplyChanges: device id=[" + deviceId + "]");
            updateBeanCache(deviceId, deviceBean);
        }

        @Override
        public void change(DiscoveredDevice deviceBean)
        {
            if (enableChanges)
            {
                String deviceId = generateDeviceId(deviceBean);
                if (trace.general)
                    trace.info("change: Notified of a device change on device:[" + deviceId + "]");
                discoveredDeviceHds.changeRow(deviceId, deviceBean);
            }
            if (trace.general)
                trace.info("change: returning");
        }

        @Override
        public void delete(DiscoveredDevice deviceBean)
        {
            String deviceId = generateDeviceId(deviceBean);
            if (trace.general)
                trace.info("Notified of a device delete on device:[" + deviceId + "]");

            // Remove from bean cache
            if (discoveredDeviceHds.deleteRow(deviceId))
            {
                dataItems.remove(deviceId);
            }
        }

        @Override
        public void failed(Object address, String message)
        {
            if (message == null)
                message = "Device_Not_Discoverd_Message";
            else if (message.equalsIgnoreCase("point_limit_exceeded"))
                pointLimitExceeded = true;

            String formattedMessage = staticText.lookup(message);
            statusMessageList.endMessageWithError(address, js(formattedMessage));

            discoveryStatus.setUserMessage(formattedMessage);
        }

        @Override
        public void complete()
        {
            // We've reached the end of our discovery successfully. Update the client as to the status of the scan.
            statusMessageList.singleMessage((messageSequenceId++) + "", js(staticText.lookup("Simple_Completed_Message")));

            String formattedMessage = staticText.lookup("found_num_equipment", discoveredDeviceCount+"");
            if (pointLimitExceeded)
            {
                formattedMessage = formattedMessage + " " + staticText.lookup("point_limit_exceeded");
            }

            setTerminationStatus(formattedMessage);
        }

        public void notifyUser(String msg, Object[] args, boolean isKey)
        {
            String message;
            if (isKey)
                message = staticText.lookup(msg, args);
            else
                message = msg;
            statusMessageList.singleMessage((messageSequenceId++) + "", js(message));
            discoveryStatus.setUserMessage(message);
        }

        public void notifyUserOfError(String msg, Object[] args, boolean isKey)
        {
            String message;
            if (isKey)
                message = staticText.lookup(msg, args);
            else
                message = msg;
            statusMessageList.errorMessage((messageSequenceId++) + "", js(message));
            discoveryStatus.setFailureMessage(message);
        }

        public void notifyOfReachingLimit(CcnAddress address, SystemLimitsCheckResult result)
        {
            SystemLimitsCheckResult.LimitCheck systemLimitCheck = result.getSystemLimitCheck();
            if (systemLimitCheck.isLimitReached())
            {
                notifyUserOfError("System_Device_Limit_Reached", new Object[]{address.getUIString(), String.valueOf(systemLimitCheck.getLimit())}, true);
            }
            SystemLimitsCheckResult.LimitCheck integratorLimitCheck = result.getDeviceLimitCheck();
            if (integratorLimitCheck.isLimitReached())
            {
                notifyUserOfError("Integrator_Device_Limit_Reached", new Object[]{address.getUIString(), String.valueOf(integratorLimitCheck.getLimit())}, true);
            }
            if (result.getEquipmentLimitCheck().isLimitReached())
            {
                notifyUserOfError("Integrator_Equipment_Limit_Reached", new Object[]{address.getUIString()}, true);
            }
        }

        @Override
        public void reportProgress(int total, int complete)
        {
            discoveryStatus.setDevicesToDiscover(total + "");
            discoveryStatus.setDevicesDiscovered(complete + "");
        }

        public DiscoveryObserver startTableDiscovery(Object device)
        {
            return tableDiscoveryConsumer;
        }

        @Override
        public void attempt(Object address)
        {
            CcnAddress deviceAddr = (CcnAddress)address;
            String message = staticText.lookup("Attempting_Message", address.toString());
            statusMessageList.startMessage(address, js(message));
            discoveryStatus.setAttemptingStatus(deviceAddr);
            discoveryStatus.setUserMessage(message);
        }

        @Override
        public void failure(String failure)
        {
            String i18nMessage = ErrorNumber.numberToText(3055, messageLanguageResource, false, new Object[]{failure});
            addError(i18nMessage, staticText.lookup("Discovery_Terminated_Abnormally_Message", discoveredDeviceCount + ""));
        }

        @Override
        public void i18nFailure(String deviceInfo, int errorNumber)
        {
            String i18nMessage = ErrorNumber.numberToText(3053, messageLanguageResource, false, new Object[]{deviceInfo, messageLanguageResource.lookup("e" + errorNumber)});
            addError(i18nMessage, staticText.lookup("Discovery_Terminated_Abnormally_Message", discoveredDeviceCount + ""));
        }

        /**
         * Logs first, then records termination, which clears discoveryInProgress, and only then
         * sets the cancel flag. The core stops at its next hasCancelled() check.
         */
        private void addError(String error, String generalUiMessage)
        {
            // Report the error and mark the scan as terminated.
            statusMessageList.errorMessage((messageSequenceId++) + "", js(error));
            setTerminationStatus(generalUiMessage);
            discoveryStatus.setFailureMessage(generalUiMessage);

            // Cancel the scan.
            cancel();
        }

        @Override
        public void cancel()
        {
            // The next time this consumer is queried for a cancel it will return true.
            hasCancelled = true;
        }

        /**
         * Read through getEntireBus; the value stays set until the next start().
         */
        public void skipBus(int busNumber)
        {
            skipEntireBus = busNumber;
        }

        public void skipElement(int busNumber, int elementNumber)
        {
            skipBus = busNumber;
            skipElem = elementNumber;
        }

        public int getEntireBus()
        {
            return skipEntireBus;
        }

        /**
         * Returns {skipBus, skipElem}, which is {-1, -1} when no element skip has been requested
         * since start().
         */
        public int[] getDeviceAddress()
        {
            return new int[]{skipBus, skipElem};
        }

        public void skippedDevice(Object address)
        {
            CcnAddress deviceAddr = (CcnAddress)address;
            String message = staticText.lookup("Skipped_Device_At", address.toString());
            statusMessageList.endMessage(address, js(message));
            discoveryStatus.setUserMessage(message);
        }
    }

    /**
     * Observer used for table discovery on one device. Progress and cancellation are forwarded to
     * the device consumer, so a stopped scan also stops table discovery. Its messages name the
     * device from the last address recorded by attempt().
     */
    protected class DsTableDiscoveryConsumer implements DiscoveryObserver
    {

        @Override
        public void reportProgress(int total, int complete)
        {
            deviceDiscoveryConsumer.reportProgress(total, complete);
        }

        @Override
        public boolean hasCancelled()
        {
            return deviceDiscoveryConsumer.hasCancelled();
        }

        @Override
        public void operationHasBeenCanceled()
        {
            deviceDiscoveryConsumer.operationHasBeenCanceled();
        }

        @Override
        public void start()
        {
            String message = staticText.lookup("Starting_Table_Discovery", new Object[]{discoveryStatus.getAttemptingStatus().toString()});
            statusMessageList.singleMessage((messageSequenceId++) + "", js(message));
            discoveryStatus.setUserMessage(message);
        }

        @Override
        public void update(Object changedSubject) throws CJException
        {
            String message = staticText.lookup("Discovered_Table_Message", new Object[]{changedSubject, discoveryStatus.getAttemptingStatus().toString()});
            statusMessageList.singleMessage((messageSequenceId++) + "", js(message));
            discoveryStatus.setUserMessage(message);
        }

        @Override
        public void updateOnApplyChanges(String msg, Object changedSubject) throws CJException
        {
        }

        @Override
        public void attempt(Object status)
        {
        }

        @Override
        public void failed(Object address, String message)
        {
            String formattedMessage = staticText.lookup("Failed_Table_Discovery", new Object[]{discoveryStatus.getAttemptingStatus().toString(), message});
            statusMessageList.errorMessage((messageSequenceId++) + "", js(formattedMessage));
            discoveryStatus.setUserMessage(formattedMessage);
        }

        @Override
        public void complete()
        {
            String message = staticText.lookup("Completed_Table_Discovery", new Object[]{discoveryStatus.getAttemptingStatus().toString()});
            statusMessageList.singleMessage((messageSequenceId++) + "", js(message));
            discoveryStatus.setUserMessage(message);
        }

        /**
         * Returns null, so table discovery offers no nested table observer.
         */
        public DiscoveryObserver startTableDiscovery(Object device)
        {
            return null;
        }

        public void skipBus(int busNumber)
        {
        }

        public void skipElement(int busNumber, int elementNumber)
        {
        }

        public void skippedDevice(Object status)
        {
        }

        /**
         * Unlike the device consumer, it returns a fixed -1 here and an empty array for the device
         * address, not a two-element pair.
         */
        public int getEntireBus()
        {
            return -1;
        }

        public int[] getDeviceAddress()
        {
            return new int[0];
        }

        public void notifyUser(String msg, Object[] args, boolean isKey)
        {
        }

        public void notifyOfReachingLimit(CcnAddress address, SystemLimitsCheckResult result)
        {
        }
    }

    /*******************************************************************************************************************
     ** Data source methods.
     *******************************************************************************************************************/
    public List<SimpleXmlDocumentPayload> sort(QueryParameters sortParams)
    {
        if (trace.general)
            trace.info("sort request:" + sortParams.asXml());
        List<SimpleXmlDocumentPayload> sortedDeviceList = new ArrayList<SimpleXmlDocumentPayload>();

        // Sort the main content table.
        discoveredDeviceHds.sort(sortParams);

        // Generate payload with changes for the client.
        sortedDeviceList.add(discoveredDeviceHds.asDocumentPayload());

        if (trace.general)
            trace.info("sort request complete, returning [" + discoveredDeviceHds.rowCount() + "]");
        return sortedDeviceList;
    }

    /*******************************************************************************************************************
     ** Methods pertaining to updates from the client.
     *******************************************************************************************************************/
    public List<SimpleXmlStringPayload> update(XmlChangeSet changeSetFromClient)
    {
        if (trace.general)
            trace.info("update: Received update from client. Changeset=[" + changeSetFromClient.toString() + "]");
        enableChanges = false;
        try
        {
            // Loop through each change and perform the actual update.
            for (Iterator changesToApplyIterator = changeSetFromClient.getLinearChangeListIterator(); changesToApplyIterator.hasNext();)
            {
                if (trace.general)
                    trace.info("update: applying update.");
                XmlChange change = (XmlChange)changesToApplyIterator.next();
                String changedBeanId = change.getId();
                DiscoveredDevice dataItem = (DiscoveredDevice)dataItems.get(changedBeanId);
                
                if(change instanceof OperationUpdate)
                {
                    if(trace.on)
                        trace.error("update: attempting update. device:["+ changedBeanId +"]");

                    if(updateDeviceBean((OperationUpdate)change, dataItem))
                    {
                        updateDeviceDataInCore(dataItem);
                    }
                }
            }
            if (trace.general)
                trace.info("update: returning");
        }
        finally
        {
            enableChanges = true;
        }
        return new ArrayList<SimpleXmlStringPayload>();
    }

    /**
     * Name and geo-location values always mark the bean changed. A State value has an effect only
     * in two cases: when the current state is 3 and the value parses to 1, the model is reset to
     * the default, and when the current state is 6, the type is marked resolved whatever the
     * value. For example, state 3 with "2" changes nothing. The value is parsed only when the
     * state is 3, so a non-numeric value throws NumberFormatException only in that case.
     */
    public boolean updateDeviceBean(OperationUpdate atomicUpdateTransaction, DiscoveredDevice deviceBean)
    {
        if(trace.general)
            trace.info("updateDeviceBean: Applying device changes to device bean. Address=["+ deviceBean.addressToString() +"]");
        XmlChangeValue[] values = atomicUpdateTransaction.getLinearValueList();

        boolean beanHasChanged = false;
        for (int i = 0; i < values.length; i++)
        {
            String value = values[i].getPrimitiveValue();
            String fieldName = values[i].getPrimitiveId();

            switch (fieldIdMap.get(fieldName))
            {
                case DeviceName:
                    if(trace.general)
                        trace.info("Changing device name: value=["+ value +"]");
                    deviceBean.setEqDisplayName(value);
                    beanHasChanged = true;
                    break;
                case GeoLocationDisplayPath:
                    if(trace.general)
                        trace.info("Changing display path: value=["+ value +"]");
                    deviceBean.setGeoGqlLoc(value);
                    beanHasChanged = true;
                    break;
                case State:
                    if(trace.general)
                        trace.info("Changing device state: value=["+ value +"]");
                    if(deviceBean.getState() == 3 && Integer.parseInt(value) == 1)
                    {
                        deviceBean.setModel(deviceBean.getDefaultModel());
                        beanHasChanged = true;
                    }
                    else if (deviceBean.getState() == 6)
                    {
                        deviceBean.setTypeResolved();
                        beanHasChanged = true;
                    }
                    break;
                default:
                    break;
            }
        }
        if(trace.general)
            trace.info("updateMainTableContentRow: returning");
        return beanHasChanged;
    }

    /**
     * Returns true at the first State value inside any OperationUpdate, whatever that value is.
     * Other change types are skipped, and false means no State value was found at all.
     */
    public boolean hasDownloadableChange(XmlChangeSet changeSetFromClient)
    {
        for (Iterator changesToApplyIterator = changeSetFromClient.getLinearChangeListIterator(); changesToApplyIterator.hasNext();)
        {
            XmlChange change = (XmlChange)changesToApplyIterator.next();
            XmlChangeValue[] values = change.getLinearValueList();

            if(change instanceof OperationUpdate)
            {
                for (int i = 0; i < values.length; i++)
                {
                    String fieldName = values[i].getPrimitiveId();
                    if(HdsDiscoveredDeviceContainer.ColId.State.eval().equals(fieldName))
                    {
                        // The first state change found is enough.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Creates a fresh core worker with an empty range list and geo id 0; applyChanges reports the
     * result back through the consumer's updateOnApplyChanges. A CJException is logged and shown
     * as a failure message but not rethrown, and the only return is true, so the result does not
     * signal success.
     */
    public boolean updateDeviceDataInCore(DiscoveredDevice dataItem)
    {
        if(trace.general)
            trace.info("updateDeviceDataInCore: Applying device changes to core. Address=["+ dataItem.addressToString() +"]");
        CoreDiscoveryInterface coreUpdateWorker = null;
        try
        {
            // Initialize an instance of the core discovery object.
            coreUpdateWorker = createCoreDiscoveryInstance(new ArrayList<AddressRange>(), ipConnection, userSession, 0L, this.discoverTables);

            // Load the new data into the core object.
            coreUpdateWorker.applyChanges(dataItem, deviceDiscoveryConsumer);
            coreUpdateWorker = null; // Release core resource as soon as possible.
        }
        catch (CJException e)
        {
            statusMessageList.errorMessage((messageSequenceId++) + "", js(e.getMessage()));
            discoveryStatus.setFailureMessage(staticText.lookup("Discovery_Change_Failure"));
            if(trace.on)
                trace.error("A problem occurred applying changes to core. Failure message generated for client.",e);
        }
        finally
        {
            // Ensure core resources are relinquished.
            coreUpdateWorker = null;
        }
        if(trace.general)
            trace.info("updateDeviceDataInCore: returning");
        return true;
    }

    /*******************************************************************************************************************
     ** Worker methods.
     *******************************************************************************************************************/
    public List<SimpleXmlStringPayload> findAssinged(QueryParameters sortParams) throws CJException
    {
        if (trace.general)
            trace.info("findAssignd request:" + sortParams.asXml());

        // Return list
        List<SimpleXmlStringPayload> foundDeviceList = new ArrayList<SimpleXmlStringPayload>();

        // Reset all data structures. This will be re-initialized from the data returned by the core below.
        dataItems.clear();

        // Load the related devices from the core.
        try
        {
            List<DiscoveredDevice> assignedDevices = CvuDiscoveryUtility.findAssigned();
            for (DiscoveredDevice nextDevice : assignedDevices)
            {
                String deviceId = generateDeviceId(nextDevice);
                if (trace.general)
                    trace.info("Inserting discovered device into HDS. Device id=[" + deviceId + "]");
                dataItems.put(deviceId, nextDevice);
                discoveredDeviceHds.addRow(deviceId, nextDevice);
                discoveryChangeManager.registerDevice(nextDevice);
            }

            // Clear all change flags.
            discoveredDeviceHds.clearChangeFlags();

            discoveredDeviceHds.sort(sortParams);
            foundDeviceList.add(discoveredDeviceHds.asPayload());
        }
        catch (CJException e)
        {
            statusMessageList.errorMessage((messageSequenceId++) + "", js(e.getMessage()));
            discoveryStatus.setFailureMessage(staticText.lookup("Discovery_Initialization_Failure"));
            if(trace.on)
                trace.error("A problem occurred finding existing discovered devices.",e);
        }
        if (trace.general)
            trace.info("findAssigned request complete, returning [" + discoveredDeviceHds.rowCount() + "]");
        return foundDeviceList;
    }

    public final void skipBus(int busNumber)
    {
        if(trace.general)
            trace.info("skipBus: busNumber=["+ busNumber +"]");
        // Logs the request, then records it on the consumer; the scan acts on it only when it
        // reads getEntireBus.
        statusMessageList.singleMessage((messageSequenceId++) + "", staticText.lookup("Skip_Bus_Request", busNumber+""));
        deviceDiscoveryConsumer.skipBus(busNumber);
    }

    public final void skipElement(int busNumber, int elementNumber)
    {
        if(trace.general)
            trace.info("skipElement: busNumber=["+ busNumber +"] elementNumber=["+ elementNumber +"]");
        // The message arguments are the element number first and the bus number second.
        statusMessageList.singleMessage((messageSequenceId++) + "", staticText.lookup("Skip_Element_Request", new Object[]{elementNumber+"",busNumber+""}));
        deviceDiscoveryConsumer.skipElement(busNumber, elementNumber);
    }

    public final void stopScan()
    {
        // Only requests cancellation. discoveryInProgress is cleared later, when
        // setTerminationStatus runs.
        statusMessageList.singleMessage((messageSequenceId++) + "", staticText.lookup("Stop_Scan_Request"));
        deviceDiscoveryConsumer.cancel();
    }

    /**
     * Keys devices by equipment dbid, for example dbid 42 gives "id_42". A second report for the
     * same dbid therefore updates the existing row.
     */
    private String generateDeviceId(DiscoveredDevice dataItem)
    {
        return "id_" + dataItem.getEquipmentDbid();
    }

    /**
     * Cancels any running scan first, then closes the change manager and unregisters the consumer
     * registered in the constructor.
     */
    public void close()
    {
        if (trace.general)
            trace.info("close: discovery process terminated.");
        deviceDiscoveryConsumer.cancel();
        discoveryChangeManager.close();
        SetupPageContext pageContext = SetupPageContext.getInstance();
        pageContext.unregister(userSession, deviceDiscoveryConsumer);
    }

    public void setIpConnection(Connection ipConnection)
    {
        this.ipConnection = ipConnection;
    }

    /**
     * Counts the cached devices, which include devices in states 5 and 2 because update() caches
     * them too.
     */
    public int getDeviceCount()
    {
        return dataItems.size();
    }

    public void initiateDownload(List<AddressRange> simpleRanges, Long geoDbid)
    {
        SetupPageContext pageContext = SetupPageContext.getInstance();
        // Only the ranges and the session are passed on to the page context.
        pageContext.downloadDevices(simpleRanges, userSession);
    }

    public void initiateDownloadMarked()
    {
        try
        {
            // A CJException is logged and its raw message goes into the failure field, with no
            // resource lookup.
            new AutoDownloadTool().autodownload(userSession);
        }
        catch (CJException e)
        {
            statusMessageList.errorMessage((messageSequenceId++) + "", js(e.getMessage()));
            discoveryStatus.setFailureMessage(e.getMessage());
            trace.error("Failed to initiate autodownload for ccn devices",e);
        }
    }

}
