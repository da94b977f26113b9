/*
 * Drives one browser session's BACnet discovery page: it builds a WebBacnetDiscovery for the
 * session's current location and the tables the chosen DisplayMode needs, then serves each client
 * action. Row ids from the browser are resolved to DataEntry objects through the device table and
 * handed to the discovery object. The results come back as lists of XML payloads, usually via
 * getChangedData. The device table exists unless the mode is progress_only. The progress source,
 * task table and task controller exist unless the mode is bacnet_settings, so which methods can
 * run depends on the mode. close() releases all of these and clears the session reference, which
 * is what isClosed tests.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.bacnet.discovery.DeviceAddress;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.NetworkTaskControllerImpl;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.commonheader.Mismatch;
import com.callazo.green.web.commonheader.MismatchDetailsAction;
import com.callazo.green.web.commonheader.ParameterDetails;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.ProgressDataSource;
import com.callazo.green.web.discovery.bacnet.BacnetDiscoveryData.ColumnDisplay;
import com.callazo.green.web.discovery.bacnet.BacnetDiscoveryData.Display;
import com.callazo.green.web.discovery.tasks.NetworkTaskItemFactory;
import com.callazo.green.web.discovery.tasks.NetworkTaskTableData;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.ProgressManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebBACnetDiscoveryManager {
    private final static CJTrace trace = new CJTrace(WebBACnetDiscoveryManager.class);

    /**
     * Selects which tables the constructor builds. progress_only builds no device table.
     * bacnet_settings builds no progress or task tables.
     */
    public enum DisplayMode{
        progress_only,
        //list of bacnet devices including discovery and action columns
        bacnet_discovery,
        //list of devices that have bacnet-related parameter to set (e.g. network)
        bacnet_settings,
    }

    public static boolean USE_MOCK_OBJECTS = false;

    private WebBrowserSession wbs;

    /**
     * Owns the discovery work for the location. It is created in every mode and closed in close().
     */
    WebBacnetDiscovery discovery;

    private BacnetDiscoveryData discoveryData;
    private ProgressDataSource progressData;
    // the download tasks of the location, with the progress: their table, and the controller that follows them
    private NetworkTaskTableData taskData;
    private NetworkTaskControllerImpl taskController;

    // Used for DataEntries that need to be updated.
    BacnetDiscoveryDataListener discoveryDataListener = new BacnetDiscoveryDataListener();

    DisplayMode mode = DisplayMode.bacnet_discovery;

    /**
     * The device table and the progress/task objects are created under separate mode tests, so
     * bacnet_discovery gets both, bacnet_settings only the device table, and progress_only only
     * the progress and task objects.
     */
    public WebBACnetDiscoveryManager(final WebBrowserSession wbs, DisplayMode mode) {
        this.wbs = wbs;
        this.mode = mode;

        discovery = new WebBacnetDiscovery(wbs, wbs.getCurrentLocation(), discoveryDataListener);

        DataAccessLayer dataAccess = discovery.getDataAccess();

        if(mode != DisplayMode.progress_only){
            Display filter = getDisplayFilter(false);
            ColumnDisplay cd = ColumnDisplay.discovery;
            // Settings mode shows the advanced column set, and both other table modes show the
            // discovery columns.
            if(mode == DisplayMode.bacnet_settings){
                cd = ColumnDisplay.advanced;
            }
            discoveryData = new BacnetDiscoveryData(dataAccess, wbs.getOperator().getUserLocale(), filter, cd);
            discoveryDataListener.setDataSource(discoveryData);
        }

        if(mode != DisplayMode.bacnet_settings){
            progressData = new ProgressDataSource("progress", false);
            NetworkTaskItemFactory taskFactory = new NetworkTaskItemFactory(wbs.getCurrentLocation());
            taskData = new NetworkTaskTableData(taskFactory, wbs.getOperator().getUserLocale());
            // The controller is registered under "discovery" plus the session id, and it feeds the
            // same task table it is given, which followNewTasks later reads back.
            taskController = new NetworkTaskControllerImpl(taskFactory, taskData, "discovery" + wbs.getId(), wbs);
        }
    }


    /**
     * Uses discoveryData without a null test, so it expects a mode that builds the device table.
     */
    public void setDetails(boolean detailed){
        discoveryData.setDisplayFilter(getDisplayFilter(detailed));
    }

    /**
     * Same filter change as setDetails, but it also returns the whole refreshed display as a
     * single payload rather than only the changes.
     */
    public List<SimpleXmlStringPayload> resetDetails(boolean detailed){
        discoveryData.setDisplayFilter(getDisplayFilter(detailed));
        return createPayLoad(discoveryData.refreshDisplay());
    }

    /**
     * Detailed mode shows everything only outside bacnet_settings. For example, detailed=true in
     * bacnet_discovery gives All, while detailed=true in bacnet_settings or detailed=false in any
     * mode gives All_Hardware.
     */
    private Display getDisplayFilter(boolean detailed){
        Display display = Display.All;
        if(mode == DisplayMode.bacnet_settings || !detailed){
            display = Display.All_Hardware;
        }
        return display;
    }




    /**
     * Locates devices in the current location, or router.
     */
    public List<SimpleXmlStringPayload> locateDevices(){
        // Expects progressData, which the constructor creates only when the mode is not
        // bacnet_settings. The bar is reset to zero before the search starts.
        progressData.setProgress(0, "", "");

        List<SimpleXmlStringPayload> messages = new ArrayList<SimpleXmlStringPayload>();

        try{
            discovery.locateDevices();

            // A search that succeeds can still return a localized warning when the discovery
            // reports a missing child network. The text is XML-escaped inside an ERROR_MESSAGE
            // element.
            if(discovery.isNetworkMissing()){
                PropertyResource res = new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages");
                messages.add(new SimpleXmlStringPayload("<ERROR_MESSAGE>" + CJIO.xml(
                        res.lookup("Find_Devices_Is_Missing_Child_Network")) + "</ERROR_MESSAGE>"));
            }
        }catch (ConnectionException conEx){
            PropertyResource res = new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages");
            messages.add(new SimpleXmlStringPayload("<ERROR_MESSAGE>" + CJIO.xml(
                    res.lookup("Discovery_Invalid_Connection")) + "</ERROR_MESSAGE>"));
            
        }

        return messages;
    }

    /**
     * Runs the same search as locateDevices, but it only reports a connection failure and never
     * checks for a missing child network.
     */
    public List<SimpleXmlStringPayload> locateAllDevices(){
        progressData.setProgress(0, "", "");
        List<SimpleXmlStringPayload> messages = new ArrayList<SimpleXmlStringPayload>();

        try{
            discovery.locateDevices();
        }catch (ConnectionException conEx){
            PropertyResource res = new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages");
            messages.add(new SimpleXmlStringPayload("<ERROR_MESSAGE>" + CJIO.xml(
                    res.lookup("Discovery_Invalid_Connection")) + "</ERROR_MESSAGE>"));

        }

        return messages;
    }

    /**
     * Builds the full first-load payload in this order: device table, progress, task table. Each
     * part is added only when its source exists for the current mode.
     */
    public List<SimpleXmlStringPayload> initializeData(){
        List<SimpleXmlStringPayload> dataPacked = new ArrayList<SimpleXmlStringPayload>();
        // Create bacnet discovery data entries after bacnet discovery algorithm is run
        if(discoveryData != null){
            try{
                // If loading devices for the location fails with CJException, it retries with a
                // null location instead of giving up.
                discoveryData.getInitialDevices(discovery.getLocation());
            }catch (CJException ex){
                discoveryData.getInitialDevices(null);
            }
            // A quick status check of every entry runs before the table is serialized, so the
            // first payload already carries those states.
            discovery.checkQuickStatus(discoveryData.getAllDataEntries(), false);
            dataPacked.add(new SimpleXmlStringPayload(discoveryData.getDataString()));
        }
        // Locks on this, like getChangedData, so that progress and task-table updates from the two
        // methods do not interleave.
        synchronized (this){
            if(progressData != null){
                updateProgress();
                dataPacked.add(new SimpleXmlStringPayload(progressData.getDataString()));
                followNewTasks();
                dataPacked.add(new SimpleXmlStringPayload(taskData.getTableString()));
            }
        }
        return dataPacked;
    }

    /**
     * Sets the sort order for a given column
     */
    public void setSort(String[] columnSortOrder){
        discoveryData.setSort(columnSortOrder);
    }

    /**
     * Sorts the download control, and return it to the client in xml format
     */
    public List<SimpleXmlStringPayload> sortData(){
        // Returns an empty list when there is no device table, because createPayLoads returns an
        // empty list for no strings.
        List<String> dataPacked = new ArrayList<String>();
        if(discoveryData != null){
            dataPacked.add(discoveryData.sortDevices());
        }
        return createPayLoads(dataPacked);
    }

    public List<SimpleXmlStringPayload> cancelProcess(){
        // A false result from the discovery object means the running task cannot be changed, and
        // it becomes one localized error message. Success returns an immutable empty list.
        if (!discovery.cancelProcess(wbs)) {
            PropertyResource res = new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages");
            List<SimpleXmlStringPayload> result = new ArrayList<SimpleXmlStringPayload>();
            result.add(new SimpleXmlStringPayload("<ERROR_MESSAGE>" + CJIO.xml(
                    res.lookup("Active_Task_Not_Modifiable")) + "</ERROR_MESSAGE>"));
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * Starts a deep status check of a given list of rows and updates the progress.
     */
    public List<SimpleXmlStringPayload> checkStatus(List<String> rowsToCheck) {
        // Always returns no payload. The progress values written by updateProgress stay in
        // progressData until getChangedData reads and clears them.
        if (discoveryData != null) {
            List<DataEntry> entries = discoveryData.getDataEntriesFromRows(rowsToCheck);
            progressData.setProgress(0, "", "");
            discovery.checkDeepStatus(entries);
            updateProgress();
        }

        return Collections.emptyList();
    }

    /**
     * Gets the mismatch details in html format
     * @param rowsToCheck The rows to get the mismatch details for
     */
    public List<SimpleXmlStringPayload> getMismatchDetails(List<String> rowsToCheck) {
        // Needs the device table and uses it without a null test. Each row is handled on its own,
        // and any exception becomes a msg element with that exception's message, so one bad row
        // does not stop the others.
        List<DataEntry> entries = discoveryData.getDataEntriesFromRows(rowsToCheck);

        List<String> mismatchDetails = new ArrayList<String>();
        for (DataEntry entry : entries) {
            try {
                UIState mismatched = (UIState)entry.getAttribute(DiscoveryDataAttribute.State.attr());

                List<Mismatch> compareInfo = discovery.getMismatchDetails(entry);

                CoreNode myEquipment = getNode(entry);

                //This condition is just for the parameter details page
                if (mismatched == UIState.NEEDS_RESOLVE_EQUIP_PARAMS || mismatched == UIState.NEEDS_RESOLVE_DRIVER_PARAMS || mismatched == UIState.NEEDS_DOWNLOAD_PARAMS) {
                    ParameterDetails mm = new ParameterDetails(wbs, myEquipment, compareInfo);
                    mismatchDetails.add("<msg>" + CJIO.xml(mm.createMessageHtml()) + "</msg>");
                } else {
                    DeviceAddress deviceAddress = (DeviceAddress)entry.getAttribute(DiscoveryDataAttribute.DeviceAddress.attr());

                    MismatchDetailsAction mm = new MismatchDetailsAction(wbs, myEquipment, deviceAddress, compareInfo);
                    // The HTML produced is XML-escaped and wrapped in a msg element, giving one
                    // element per requested row.
                    mismatchDetails.add("<msg>" + CJIO.xml(mm.createMessageHtml()) + "</msg>");
                }
            }catch (Exception e){
                mismatchDetails.add("<msg>" + CJIO.xml(e.getMessage()) + "</msg>");
            }

        }

        return createPayLoads(mismatchDetails);
    }

    private CoreNode getNode(DataEntry row) throws CoreNotFoundException {
        return (CoreNode)row.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
    }

    /**
     * Sets the download option on a given set of rows
     */
    public void setDownloadOptions(List<String >rows, CoreHWDevice.DownloadOptionSetting setting){
        // A row that rejects the setting is logged and skipped. The single commit after the loop
        // stores all the rows that succeeded.
        if (discoveryData != null) {
            List<DataEntry> entries = discoveryData.getDataEntriesFromRows(rows);

            for(DataEntry entry : entries){
                try{
                    entry.setAttribute(DiscoveryDataAttribute.DownloadOption.attr(), setting);
                    discoveryData.updateRow(entry);
                }catch(CJException ex){
                    trace.error("Failed to set the download option on " + entry.getPath(), ex);
                }
            }

            discovery.getDataAccess().commit();
        }
    }


    /**
     * Initiates an upload from the controllers of the selected rows to the server.
     *
     * @param deviceRows The rows of the table that are selected for the import.
     */
    public List<SimpleXmlStringPayload> importDevices(List<String> deviceRows) {
        // Resets the bar to zero, starts the upload and reads the progress straight away. The
        // returned payload comes from getChangedData, so it includes table, progress and task
        // changes.
        if (discoveryData != null) {
            List<DataEntry> entries = discoveryData.getDataEntriesFromRows(deviceRows);
            progressData.setProgress(0, "", "");
            discovery.uploadMemory(entries);
            updateProgress();
        }

        return getChangedData();
    }

    public List<SimpleXmlStringPayload> downloadDevices(List<String>deviceRows) {
        if (discoveryData != null) {
            List<DataEntry> entries = discoveryData.getDataEntriesFromRows(deviceRows);
            progressData.setProgress(0, "", "");
            discovery.downloadMemory(entries);
            updateProgress();
        }

        return getChangedData();
    }

    /**
     * Unlike importDevices and downloadDevices, this and the next three actions neither reset nor
     * update the progress before collecting changes.
     */
    public List<SimpleXmlStringPayload> downloadParams(List<String>deviceRows) {
        if (discoveryData != null) {
            List<DataEntry> entries = discoveryData.getDataEntriesFromRows(deviceRows);
            discovery.downloadParams(entries);
        }

        return getChangedData();
    }

    public List<SimpleXmlStringPayload> downloadBbmd(List<String>deviceRows) {
        if (discoveryData != null) {
            List<DataEntry> entries = discoveryData.getDataEntriesFromRows(deviceRows);
            discovery.downloadBbmd(entries);
        }

        return getChangedData();
    }

    public List<SimpleXmlStringPayload> uploadParams(List<String>deviceRows) {
        if (discoveryData != null) {
            List<DataEntry> entries = discoveryData.getDataEntriesFromRows(deviceRows);
            discovery.uploadParams(entries);
        }

        return getChangedData();
    }

    public List<SimpleXmlStringPayload> downloadSchedules(List<String>deviceRows) {
        if (discoveryData != null) {
            List<DataEntry> entries = discoveryData.getDataEntriesFromRows(deviceRows);
            discovery.downloadScheds(entries);
        }

        return getChangedData();
    }

    public List<SimpleXmlStringPayload> startCurrentTasks(List<String>deviceRows) {
        if (discoveryData != null) {
            // Collects the hardware device that owns each row's node. Rows whose entry, node or
            // device lookup throws CJException are left out of the resume.
            List<CoreNode> paths = new ArrayList<CoreNode>();
            for (String row : deviceRows) {
                try {
                    DataEntry myRow = discoveryData.getEntryForRow(row);
                    CoreNode myNode = (CoreNode)myRow.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
                    CoreHWDevice hwDevice = (CoreHWDevice)myNode.findMyDevice();
                    paths.add(hwDevice);
                } catch (CJException ex) {
                    //this is ok
                }
            }
            Downloader download = new Downloader(wbs);
            try{
                // Resumes the devices' tasks with TaskSet.NONE. An IllegalNetworkTaskException is
                // ignored, and the finally block closes the downloader whether or not the resume
                // succeeds.
                download.getResumeAction(TaskSet.NONE).performActionIteratively(paths, Downloader.DEVICES);
            }catch(IllegalNetworkTaskException ex){
                //no-op
            }finally{
                download.close();
            }
        }
        return getChangedData();
    }

    /**
     * Returns nothing. The removed rows reach the browser through a later getChangedData call.
     */
    public void deleteDevice(List<String> deviceRows) {
        if (discoveryData != null) {
            List<DataEntry> entries = discoveryData.getDataEntriesFromRows(deviceRows);
            discovery.delete(entries);
        }
    }


    public void deletePrograms(List<String> deviceRows) {
        if (discoveryData != null) {
            // Each row is handled alone, so a row that cannot be found or processed is skipped
            // without stopping the rest.
            for (String row : deviceRows) {
                try {
                    DataEntry myRow = discoveryData.getEntryForRow(row);
                    discovery.deleteControlPrograms(myRow);
                } catch (CJException ex) {
                    //this is ok
                }
            }
        }
    }


    /**
     * Gathers up to three change sets in this order: device rows, progress, task table. Only
     * non-empty sets are added, so an idle cycle returns an empty list.
     */
    public List<SimpleXmlStringPayload> getChangedData() {

        List<SimpleXmlStringPayload> messages = new ArrayList<SimpleXmlStringPayload>();
        if (discoveryData != null) {
            XmlChangeSet changes = discoveryData.getDeviceChanges();
            if(changes.numberOfChanges() > 0){
                messages.add(new SimpleXmlStringPayload(changes.toString()));
            }
        }

        if(progressData != null){
            synchronized (this){
                updateProgress();
                // Reading the progress changes also clears them, so each change is sent only once.
                XmlChangeSet changes = progressData.getChangesAndClear();
                if(changes.numberOfChanges() > 0){
                    messages.add(new SimpleXmlStringPayload(changes.toString()));
                }
                // Tasks created since the last call are added first, so the task-table changes
                // include their rows.
                followNewTasks();
                changes = new XmlChangeSet(taskData.getTableChanges());
                if(changes.numberOfChanges() > 0){
                    messages.add(new SimpleXmlStringPayload(changes.toString()));
                }
            }
        }

        return messages;
    }

    public List<SimpleXmlStringPayload> clearLogs() {
        discovery.clearMessages();
        //reset error exists attribute
        discovery.getProgress().setErrorExists(false);
        return Collections.emptyList();
    }

    /** The tasks of the download service not followed yet are followed from now on (the table lists those of the location). */
    private void followNewTasks(){
        // getTaskById throws CJException for a task the table does not hold yet. That task is then
        // added, as fetched again by id from the controller, so each task is added once.
        for(NetworkTask task : taskController.getTasks()){
            try{
                taskData.getTaskById(task.getId());
            }catch(CJException notFollowed){
                taskData.add(taskController.getTask(task.getId()));
            }
        }
    }

    private void updateProgress(){
        // Guard for bacnet_settings mode, where there is no progress source.
        if(progressData == null){return;}
        //update count
        if(discoveryData != null){
            // The device table's counts are copied across: imported devices and unimported ones.
            BacnetDiscoveryData.DataCount numbers = discoveryData.getDeviceCounts();
            progressData.setImportedDeviceCount(numbers.imported);
            progressData.setDeviceCount(numbers.unimported);
        }

        // Error flag, percentage, message and phase text are copied from the discovery's progress
        // manager each time this is called.
        ProgressManager progress = discovery.getProgress();
        progressData.setError(progress.isErrorExists());
        progressData.setProgress(progress.getPercentage(), progress.getMsg(), progress.getPhaseText());
    }

    /**
     * This is the entry point into this class where browser changes are handed back
     * @param wrapper The changes to the data that occurred on the browser during this server cycle
     */
    public void applyChanges(XmlChangeSet wrapper) throws AbstractDataSourceCallbackException {
        // In progress_only mode there is no device table, so browser changes are dropped.
        if(discoveryData != null){
            discoveryData.applyChanges(wrapper);
        }
    }

    /**
     * Task objects exist only when the controller does, so the one test covers both. The
     * controller is unregistered before its table is closed.
     */
    public void close(){
        discovery.close();
        if(discoveryData != null){
            discoveryData.close();
        }
        if(taskController != null){
            taskController.unregister();
            taskData.close();
        }
        // Clearing the session marks this manager as closed for isClosed.
        wbs = null;
    }

    public boolean isClosed(){
        return wbs == null;
    }

    public List<SimpleXmlStringPayload> createPayLoad(String changes){
        List<SimpleXmlStringPayload> payLoads = new ArrayList<SimpleXmlStringPayload>();
        payLoads.add(new SimpleXmlStringPayload(changes));
        return payLoads;
    }

    public List<SimpleXmlStringPayload> createPayLoads(List<String> changes){
        // An empty input returns the shared immutable empty list, so callers must not add to the
        // result.
        if(changes.size() == 0){
            return Collections.emptyList();
        }

        List<SimpleXmlStringPayload> payLoads = new ArrayList<SimpleXmlStringPayload>();
        for(String str : changes){
            payLoads.add(new SimpleXmlStringPayload(str));
        }

        return payLoads;
    }
}
