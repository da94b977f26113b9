/*
 * Drives BACnet device discovery for one node of the core data tree on behalf of a web browser
 * session. It works out which networks lie at or below that node and gets one DeviceFinder per
 * network. It then turns page requests into broadcasts, deep and quick status scans, uploads,
 * pending downloads, deletions and mismatch reports. Rows arrive as DataEntry objects from a
 * DataAccessLayer; their State attribute is set here and each change is pushed to the listener so
 * the page can redraw that row. Finder progress, a per-location discovery timer and quick-status
 * text are merged into one ProgressManager. validateDeviceFinder rebuilds the finders when the
 * node's networks change, and close detaches the listener and releases the progress objects.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.common.service.NamedDefaultThreadFactory;
import com.callazo.green.core.bacnet.DeviceSettings;
import com.callazo.green.core.bacnet.discovery.BACnetDiscoveryManager;
import com.callazo.green.core.bacnet.discovery.DeviceAddress;
import com.callazo.green.core.bacnet.discovery.DeviceFinder;
import com.callazo.green.core.bacnet.discovery.InvalidDeviceAddressException;
import com.callazo.green.core.bacnet.discovery.MismatchDetails;
import com.callazo.green.core.bacnet.discovery.Phase;
import com.callazo.green.core.bacnet.discovery.UIDeviceData;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.Change;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeDeletedException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.walker.NodeActionComplete;
import com.callazo.green.core.data.walker.NodeWalkerRule;
import com.callazo.green.core.download.api.DownloadAction;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.field.SourceFileUploader;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.web.commonheader.Mismatch;
import com.callazo.green.web.commonheader.ParameterMismatchConsumer;
import com.callazo.green.web.commonheader.ThreadedFollowUpAction;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.ProgressManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WebBacnetDiscovery
{
    public static boolean USE_MOCK_OBJECTS = false;

    private static final CJTrace trace = new CJTrace(WebBacnetDiscovery.class);

    /**
     * Listener that ignores every update, used by the single-argument constructor when there is no
     * page whose rows need refreshing.
     */
    public static class NoOpListener extends WebBacnetDiscoveryListener
    {
        public void update(Long dbid){}

        @Override
        public void updateAll()
        {

        }
    }

    /**
     * Finder network number that WebDiscoverDevicesTimer.changed treats specially: for a finder
     * reporting this number only new routers count as found devices, while any other finder counts
     * new devices whose network equals its own.
     */
    private static final int GLOBAL_FINDER_NETWORK_NUMBER = -1;

    private WebBrowserSession wbs;
    /**
     * Starts empty so that the first validateDeviceFinder call builds the finders. It is only ever
     * replaced as a whole array, so a scanner or uploader handed the old array keeps working on
     * the finders it was given.
     */
    private DeviceFinder[] deviceFinders = new DeviceFinder[0];
    WebBacnetDiscoveryListener discoveryListener;
    /**
     * Merges the per-finder progress objects and the location's discovery timer;
     * updateDeviceFinders swaps in a new set of managers each time the finders are rebuilt.
     */
    CombinedProgressManager progress = new CombinedProgressManager();
    private DataAccessLayer dataAccess;
    /**
     * Network numbers matching the networks list entry for entry; validateDeviceFindersUnchanged
     * compares freshly computed numbers against these to decide whether the finders must be
     * rebuilt.
     */
    private List<Integer> networkNumbers;
    private List<CoreNetwork> networks;
    /**
     * Network directly above the location when the location is a hardware device, otherwise null.
     * locateDevices sends no broadcast on a finder for this network, and isNetworkMissing tests
     * against it.
     */
    private CoreNetwork routerParentNetwork;
    /**
     * Non-null only while getMismatchDetails runs. While set, isBusy(DataEntry) reports only this
     * row as busy and getPhase reports DEEP_SCAN.
     */
    DataEntry currentMismatchCheck;
    CoreNode location;


    /**
     * Takes the user session from the node's data session and casts it, so the node must belong to
     * a session whose user session is a WebBrowserSession; updates go to a listener that ignores
     * them.
     */
    public WebBacnetDiscovery(CoreNode location)
    {
        this((WebBrowserSession) location.getSession().getUserSession(), location, new NoOpListener());
    }

    /**
     * Builds the default data layer with the same listener, so row updates from the data layer and
     * from discovery reach one place.
     */
    public WebBacnetDiscovery(WebBrowserSession wbs, CoreNode location, WebBacnetDiscoveryListener listener)
    {
        this(wbs, location, new BacnetDiscoveryDataAccessLayer(wbs, listener), listener);
    }

    /**
     * Field order matters: wbs, location, the listener and networks must be set before
     * validateDeviceFinder runs at the end, because updateDeviceFinders reads all of them. The
     * network list includes the undiscovered network above a hardware device.
     */
    public WebBacnetDiscovery(WebBrowserSession wbs, CoreNode location, DataAccessLayer dataAccess,
                              WebBacnetDiscoveryListener listener)
    {
        this.wbs = wbs;
        this.location = location;
        this.discoveryListener = listener;
        this.networks = getNetworks(location, true);
        this.networkNumbers = getNetworkIds(networks);
        this.routerParentNetwork = getParentNetwork(location);
        this.progress.setResource(new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages"));
        this.progress.setRouterDiscovery(isAtRoot(location));
        this.dataAccess = dataAccess;

        // At or above an IP network, reports a change to the USB communication and USB router
        // properties of the open router node so that watchers of those properties re-evaluate
        // them; when there is no open router node the CoreNotFoundException is skipped and
        // construction continues.
        if (isAtOrAboveIp())
        {
            try
            {
                DeviceSettings settings = DeviceSettings.getSettings(location.getSession());
                Change change = new Change(settings.getOpenRouterNode().getDbid());
                change.add(ChangeProperty.USB_COMM_ENABLED);
                change.add(ChangeProperty.USB_ROUTER_ENABLED);
                ChangeWatchContext.propertyChanged(Arrays.asList(change));
            }
            catch (CoreNotFoundException ignored){}
        }

        validateDeviceFinder();
    }


    /**
     * True only at the node types tested by isAtRoot and isAtSite, not at an IP network itself;
     * locateDevices uses this to decide whether to re-check the USB router after broadcasting.
     */
    public boolean isAboveIp()
    {
        return isAtRoot(this.location) || isAtSite();
    }

    private static boolean isAtRoot(CoreNode location)
    {
        return location != null && location.getNodeType() == 5;
    }

    public boolean isAtOrAboveIp()
    {
        return isAtOrAboveIp(this.location);
    }

    /**
     * Null gives false. Combines the root, site and IP-network tests, so a location anywhere in
     * that upper part of the tree counts.
     */
    public static boolean isAtOrAboveIp(CoreNode node)
    {
        return node != null && (isAtRoot(node) || isAtSite(node) || isAtIpNetwork(node));
    }

    public boolean isAtIpNetwork()
    {
        return isAtIpNetwork(this.location);
    }

    /**
     * A type-202 node counts only when its media type is BACNET_IP; a type-300 node counts when
     * its parent has the type that isAtSite tests. Any other node, or null, gives false.
     */
    private static boolean isAtIpNetwork(CoreNode node)
    {
        if ( node != null )
        {
            if (node.getNodeType() == 202)
                return ((CoreNetwork) node).getMediaType() == MediaType.BACNET_IP;
            else if (node.getNodeType() == 300)
                return node.getParent().getNodeType() == 105;
        }

        return false;
    }

    public boolean isAtSite()
    {
        return isAtSite(this.location);
    }

    private static boolean isAtSite(CoreNode node)
    {
        return node != null && node.getNodeType() == 105;
    }

    /**
     * Looks the location up in the data layer by its dbid, so the row carries the same attributes
     * as the rows shown on the page.
     */
    public DataEntry getLocation() throws CJException
    {
        return dataAccess.queryById(this.location.getDbidObject());
    }

    public DataAccessLayer getDataAccess()
    {
        return this.dataAccess;
    }

    /**
     * Also rebuilds the finders when the location's networks have changed; false only when
     * building finders failed with a CJException.
     */
    public boolean isValid()
    {
        return validateDeviceFinder();
    }

    /**
     * Uses the location's own networks without the router network above a device, and passes the
     * location dbid so the cache can narrow the messages to this location.
     */
    public List<ProcessMessageBean> getMessages()
    {
        return wbs.getDiscoveryCacheManager().getProcessMessages(new HashSet<Integer>(getNetworkIds(location, false)), this.location.getDbid());
    }

    /**
     * At the root every cached message is returned; elsewhere only messages for the network
     * numbers found by walking the tree below the location.
     */
    public List<ProcessMessageBean> getAllMessagesBelow()
    {
        if ( isAtRoot(this.location) )
            return wbs.getDiscoveryCacheManager().getProcessMessages();
        else
            return wbs.getDiscoveryCacheManager().getProcessMessages(getNetworksIdsBelow(), this.location.getDbid());
    }

    /**
     * Walks from the location, descending through children in category 32 but not below any node
     * in category 8192, and records the network number of every node in category 32768, which is
     * cast to CoreNetwork. The LinkedHashSet keeps walk order and drops repeated numbers; if the
     * walk throws, the numbers gathered so far are returned.
     */
    private Set<Integer> getNetworksIdsBelow()
    {
        final Set<Integer> networksBelow = new LinkedHashSet<Integer>();

        NodeActionComplete action = new NodeActionComplete() {
            public boolean performAction(CoreNode node)
            {
                networksBelow.add(((CoreNetwork)node).getNetworkNumber());
                return true;
            }

            public void completedActions() {}
        };

        NodeWalkerRule rule = new NodeWalkerRule() {
            public List<CoreNode> getChildren(CoreNode node)
            {
                return !node.isInCategory(8192) ? node.getChildrenByCategory(32) : Collections.<CoreNode>emptyList();
            }

            public List<CoreNode> getActionable(CoreNode node)
            {
                return node.isInCategory(32768) ?  Arrays.asList(node) : Collections.<CoreNode>emptyList();
            }
        };

        try
        {
            action.performActionRecursively(this.location, rule);
        }
        catch (CJException ignored){}

        return networksBelow;
    }

    public void clearMessages()
    {
        wbs.getDiscoveryCacheManager().clearProcessMessages(new HashSet<Integer>(getNetworkIds(location, false)), this.location.getDbid());
    }

    /**
     * At the root this clears by the location's own network numbers; elsewhere by the numbers
     * found by walking below, as getAllMessagesBelow does.
     */
    public void clearAllMessagesBelow()
    {
        if ( isAtRoot(this.location) )
            wbs.getDiscoveryCacheManager().clearProcessMessages(new HashSet<Integer>(getNetworkIds(location, false)), this.location.getDbid());
        else
            wbs.getDiscoveryCacheManager().clearProcessMessages(getNetworksIdsBelow(), this.location.getDbid());
    }

    /**
     * Rebuilds finders first. While the Rnet connection is busy and either this discovery is idle
     * or the location is at or above IP, the result is a fixed snapshot of the least complete busy
     * finder anywhere in the manager, flagged busy, whose phase text says the connection is busy.
     * If no finder is busy the normal combined progress is returned.
     */
    public ProgressManager getProgress()
    {
        validateDeviceFinder();
        NetworkStatus status = new NetworkStatus();
        if (status.isRnetBusy() && (!isBusy() || isAtOrAboveIp()))
        {
            BacnetDiscoveryProgress leastComplete = null;
            try
            {
                DeviceFinder leastCompleteFinder = getLeastCompleteFinder();
                if ( leastCompleteFinder != null )
                {
                    leastComplete = new BacnetDiscoveryProgress(wbs);
                    leastComplete.setDeviceFinder(leastCompleteFinder);

                    PropertyResource networkMessagesText = new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages");
                    String message = wbs.getDiscoveryCacheManager().buildPhaseMessage(Phase.NORMAL, leastComplete.getPhase(), leastCompleteFinder, networkMessagesText);

                    return new StaticProgressManager(message, networkMessagesText.lookup("Rnet_Connection_is_busy"), leastComplete.getProgressType(), leastComplete.getPercentage(), false, true);
                }
            }
            finally
            {
                // Runs after the snapshot's values have been copied, so the temporary progress
                // object is closed even on the return path.
                if ( leastComplete != null )
                    leastComplete.close();
            }
        }

        // During each progress poll, pushes an update for the device each busy finder is working
        // on, so that device's row is redrawn while the work goes on.
        for (DeviceFinder finder : deviceFinders)
        {
            if (finder.isBusy() && finder.getCurrentDeviceDbid() != null)
                discoveryListener.update(finder.getCurrentDeviceDbid());
        }

        return progress;
    }


    /**
     * Does nothing when the finders cannot be built. For example, with a device location on
     * network 5 that has subnetwork 7, finders exist for 7 and 5, but only the finder for 7
     * broadcasts, since 5 is the router parent network.
     */
    public void locateDevices() throws ConnectionException
    {
        if ( !validateDeviceFinder() )
            return;

        for (int i = 0; i < deviceFinders.length; i++)
        {
            // Called once per finder; each call resets the shared timer's start time, and only the
            // first call while it is idle starts the timer thread. With no finders the timer is
            // not started.
            progress.startTimer();

            if (routerParentNetwork == null || !new Integer(deviceFinders[i].getNet()).equals(routerParentNetwork.getNetworkNumber()))
            {
                // The reporter is set before the broadcast so problems found during it are
                // recorded in the session's discovery cache.
                deviceFinders[i].setReporter(wbs.getDiscoveryCacheManager().getProblemReporter());
                deviceFinders[i].sendBroadcast(wbs);
            }
        }
        if (isAboveIp())
            checkUSBForEmbeddedRouter();
    }

    /**
     * Same property change as in the constructor; it makes watchers re-check USB communication and
     * router settings after a broadcast above IP.
     */
    private void checkUSBForEmbeddedRouter()
    {
        try
        {
            DeviceSettings settings = DeviceSettings.getSettings(location.getSession());
            Change change = new Change(settings.getOpenRouterNode().getDbid());
            change.add(ChangeProperty.USB_COMM_ENABLED);
            change.add(ChangeProperty.USB_ROUTER_ENABLED);
            ChangeWatchContext.propertyChanged(Arrays.asList(change));
        }
        catch (CoreNotFoundException ignore){}
    }

    /**
     * True when every finder is on the router parent network, and also when there are no finders
     * at all. With routerParentNetwork null, any finder makes the result false.
     */
    public boolean isNetworkMissing()
    {
        for (int i = 0; i < deviceFinders.length; i++)
        {
            if (routerParentNetwork == null || !new Integer(deviceFinders[i].getNet()).equals(routerParentNetwork.getNetworkNumber()))
                return false;

        }
        return true;
    }

    /**
     * Every finder is cancelled whatever the phase; the result is false when the combined phase
     * before cancelling was DOWNLOAD.
     */
    public boolean cancelProcess(UserSession us)
    {
        boolean allCancellable = this.getPhase() != Phase.DOWNLOAD;
        for (int i = 0; i < deviceFinders.length; i++)
            deviceFinders[i].cancel(us);

        return allCancellable;
    }

    public boolean isBusy()
    {
        return progress.isBusy();
    }


    /**
     * Requires valid finders, no busy progress in this discovery and an idle Rnet connection; it
     * gates deep scans, uploads and downloads.
     */
    private boolean isAvailable()
    {
        return validateDeviceFinder() && !isBusy() && !new NetworkStatus().isRnetBusy();
    }

    /**
     * Leaves out this discovery's own busy check, so a quick status check may start while
     * discovery progress is running.
     */
    private boolean isAvailableForStatus()
    {
        return validateDeviceFinder() && !new NetworkStatus().isRnetBusy();
    }

    /**
     * During a mismatch check only the row under check is reported busy; otherwise a row is busy
     * when its device is affected by a network task or a source file upload.
     */
    public boolean isBusy(DataEntry device)
    {
        if ( currentMismatchCheck != null )
            return device.getId().equals(currentMismatchCheck.getId());

        CoreNode node = (CoreNode) device.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
        return isLocationBusy(node);
    }

    public Phase getPhase()
    {
        if ( currentMismatchCheck != null )
            return Phase.DEEP_SCAN;

        return progress.getPhase();
    }


    /**
     * Nothing happens for an empty list or when not available. Rows are marked PROCESSING, their
     * distinct addresses are handed to a background scanner that deep scans each finder's own
     * addresses, and its done hook clears the rows' state to null.
     */
    public void checkDeepStatus(final List<DataEntry> devices)
    {
        if (devices.size() > 0 && isAvailable())
        {
            setState(devices, UIState.PROCESSING);
            List<DeviceAddress> addresses = getAddresses(devices);
            WebDeepScanner scanner = new WebDeepScanner(deviceFinders, addresses)
            {
                public void done()
                {
                    WebBacnetDiscovery.this.setState(devices, null);
                }
            };
            scanner.execute();
        }
    }

    /**
     * Null when discovery is not available or lookup fails. For a virtual row the node attribute
     * is itself the equipment; for other rows the driver found above the node supplies the dbid.
     */
    public Long getEquipmentRestriction(DataEntry entry)
    {
        try
        {
            if (!isAvailable())
                return null;

            if (entry.isVirtual())
                return ((CoreEquipmentNode)entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr())).getDbid();

            CoreNode node = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
            return ((CoreEquipmentNode)node.findMyDriver()).getDbid();
        }
        catch (CJException e)
        {
            if (trace.general)
                trace.error("Failed to get restriction", e);

            return null;
        }
    }

    /**
     * When a status check may run, each finder gets jobs for the rows on its network. Otherwise no
     * scan starts; instead rows are updated to show what the finders are already doing.
     */
    public void checkQuickStatus(List<DataEntry> devices, boolean restrictToEquipment)
    {
        if (devices.size() > 0 && isAvailableForStatus())
        {
            for (int i = 0; i < deviceFinders.length; i++)
            {
                List<QuickScanJob> scanJobs = getScanJobsForNetwork(deviceFinders[i], devices, restrictToEquipment);
                if (scanJobs.size() > 0)
                {
                    try
                    {
                        // The constructor throws when a multi-job scan already holds this network;
                        // the exception is ignored, so that network is skipped for this call while
                        // the others still run.
                        WebQuickScanner scanner = new WebQuickScanner(deviceFinders[i].getNet(), scanJobs)
                        {
                            public void done()
                            {
                                WebBacnetDiscovery.this.progress.setQuickStatusProgress("");
                                super.done();
                            }
                        };
                        // The message is set only after construction succeeded, and the overridden
                        // done hook clears it again before calling the parent's done.
                        progress.setQuickStatusProgress("Status_Check_Phase");

                        scanner.execute();
                    }
                    catch (CJException e)
                    {
                        //Can be ignored
                    }
                }
            }
        }
        else
        {
            for (int i = 0; i < deviceFinders.length; i++)
            {
                Long dbid = deviceFinders[i].getCurrentDeviceDbid();
                if (dbid != null)
                {
                    try
                    {
                        DataEntry entry = dataAccess.queryById(dbid);
                        UIState state = (UIState) entry.getAttribute(DiscoveryDataAttribute.State.attr());
                        // Only rows still in UNKNOWN state are changed, so states set by other
                        // steps are not overwritten; the finder's current phase chooses UPLOADING
                        // or DOWNLOADING.
                        if (state == UIState.UNKNOWN)
                        {
                            Phase phase = deviceFinders[i].getCurrentPhase();
                            if (phase == Phase.UPLOAD)
                                setState(entry, UIState.UPLOADING);
                            if (phase == Phase.DOWNLOAD)
                                setState(entry, UIState.DOWNLOADING);
                        }
                    }
                    catch (CJException e)
                    {
                        //No state update can be done.
                    }
                }
                // Every task still pending on the finder marks its row PROCESSING; a task whose
                // path has no row is skipped.
                Set<NetworkTaskId> pending = deviceFinders[i].getPendingTasks();
                for (NetworkTaskId taskId : pending)
                {
                    try
                    {
                        DataEntry entry = dataAccess.queryByPath(taskId.getPath());
                        setState(entry, UIState.PROCESSING);
                    }
                    catch (CJException ignored)
                    {

                    }
                }
            }
        }
    }


    /**
     * Memory states trigger a deep scan comparison; parameter states compare parameters of the
     * driver, equipment or device. Any other state, or a row no filter matches, gives an empty
     * list.
     */
    public List<Mismatch> getMismatchDetails(DataEntry entry) throws CJException
    {
        UIState state = (UIState) entry.getAttribute(DiscoveryDataAttribute.State.attr());
        try
        {
            if (state == UIState.NEEDS_RESOLVE_MEMORY || state == UIState.MODULE_REPLACED)
            {
                currentMismatchCheck = entry;
                return getMemoryMismatchDetails(entry);
            }
            else if (state == UIState.NEEDS_RESOLVE_EQUIP_PARAMS || state == UIState.NEEDS_RESOLVE_DRIVER_PARAMS
                    || state == UIState.NEEDS_DOWNLOAD_PARAMS)
            {
                currentMismatchCheck = entry;
                // Filters are tried in the order driver, equipment, devices, and the first match
                // decides the comparison.
                if (BacnetDiscoveryDataAccessLayer.DRIVER.evaluate(entry))
                    return getDriverParamMismatchDetails(entry);
                else if (BacnetDiscoveryDataAccessLayer.EQUIPMENT.evaluate(entry))
                    return getEquipmentParamMismatchDetails(entry);
                else if (BacnetDiscoveryDataAccessLayer.DEVICES.evaluate(entry))
                    return getDeviceParamMismatchDetails(entry);
            }
        }
        finally
        {
            // Runs on every path, including exceptions, so the row's state is cleared and isBusy
            // and getPhase return to normal.
            setState(entry, null);
            currentMismatchCheck = null;
        }

        return new ArrayList<Mismatch>();
    }

    /**
     * Marks the row BUSY, finds the driver above the row's node and collects mismatches via the
     * consumer; the state is left for the caller to clear.
     */
    private List<Mismatch> getDriverParamMismatchDetails(DataEntry entry) throws CoreNotFoundException
    {
        setState(entry, UIState.BUSY);
        CoreNode node = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
        CoreEquipmentNode location = (CoreEquipmentNode)node.findMyDriver();

        ParameterMismatchConsumer consumer = new ParameterMismatchConsumer(wbs, location);
        ParameterUpload.getDetailsList(location, false, false, consumer);

        return consumer.getMismatches();
    }

    /**
     * Compares the equipment's own parameters, then clears its BUSY state before looking at the
     * device row it refers to.
     */
    private List<Mismatch> getEquipmentParamMismatchDetails(DataEntry entry) throws CJException
    {
        setState(entry, UIState.BUSY);
        CoreEquipmentNode equipment = (CoreEquipmentNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());

        ParameterMismatchConsumer consumer = new ParameterMismatchConsumer(wbs, equipment);
        ParameterUpload.getDetailsList(equipment, false, false, consumer);

        List<Mismatch> mismatches = consumer.getMismatches();

        setState(entry,null);
        // When the referred device row needs driver parameters resolved, two spacer rows and a
        // heading row with blank cells separate the driver mismatches appended below; that row's
        // state is cleared in finally.
        if ( entry.getVirtualEntry().getAttribute(DiscoveryDataAttribute.State.attr()) == UIState.NEEDS_RESOLVE_DRIVER_PARAMS )
        {
            mismatches.add(Mismatch.SPACER);
            mismatches.add(Mismatch.SPACER);

            PropertyResource pr = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
            mismatches.add(new Mismatch(pr.lookup("Driver_Properties"), "&nbsp;", "&nbsp;"));

            try
            {
                mismatches.addAll(getDriverParamMismatchDetails(entry.getVirtualEntry()));
            }
            finally
            {
                setState(entry.getVirtualEntry(), null);
            }
        }

        return mismatches;
    }

    /**
     * Lists one row per equipment child that needs parameters resolved or downloaded, then adds
     * driver mismatches when the device row itself needs driver parameters resolved.
     */
    private List<Mismatch> getDeviceParamMismatchDetails(DataEntry entry) throws CJException
    {
        List<Mismatch> mismatches = new ArrayList<Mismatch>();
        PropertyResource netPr = new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages");
        List<DataEntry> equipmentChildren = dataAccess.getFilteredChildren(entry, BacnetDiscoveryDataAccessLayer.EQUIPMENT);

        for (DataEntry equipmentEntry : equipmentChildren)
        {
            UIState eqState = (UIState) equipmentEntry.getAttribute(DiscoveryDataAttribute.State.attr());
            if (eqState == UIState.NEEDS_RESOLVE_EQUIP_PARAMS || eqState == UIState.NEEDS_DOWNLOAD_PARAMS)
            {
                String name = (String) equipmentEntry.getAttribute(DiscoveryDataAttribute.DeviceName.attr());
                // The text key is built from NEEDS_RESOLVE_EQUIP_PARAMS for both states, so both
                // show the same label; the third cell is blank.
                mismatches.add(new Mismatch(name, netPr.lookup("controller_status_short_" + UIState.NEEDS_RESOLVE_EQUIP_PARAMS.getKey()), "&nbsp;"));
            }
        }

        if ( entry.getAttribute(DiscoveryDataAttribute.State.attr()) == UIState.NEEDS_RESOLVE_DRIVER_PARAMS )
        {
            // Spacers and the heading are added only when equipment rows precede the driver rows.
            if ( mismatches.size() > 0 )
            {
                mismatches.add(Mismatch.SPACER);
                mismatches.add(Mismatch.SPACER);

                PropertyResource staticPr = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
                mismatches.add(new Mismatch(staticPr.lookup("Driver_Properties"), "&nbsp;", "&nbsp;"));
            }
            mismatches.addAll(getDriverParamMismatchDetails(entry));
        }

        return mismatches;
    }

    /**
     * Runs a fresh deep scan of the device and waits for its result before building rows for each
     * difference between database and module.
     */
    private List<Mismatch> getMemoryMismatchDetails(DataEntry entry) throws CJException
    {
        List<Mismatch> mismatches = new ArrayList<Mismatch>();

        PropertyResource pr = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
        //Run a deep status on device, then build message

        CoreHWDevice deviceNode = null;
        // A virtual row takes its device node from the row it refers to, while the address below
        // is read from the row passed in.
        if (entry.isVirtual())
            deviceNode = (CoreHWDevice) entry.getVirtualEntry().getAttribute(DiscoveryDataAttribute.CoreNode.attr());
        else
            deviceNode = (CoreHWDevice) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());

        DeviceAddress da = (DeviceAddress) entry.getAttribute(DiscoveryDataAttribute.DeviceAddress.attr());
        CoreNetwork network = deviceNode.findMyNetwork();
        // The finder comes from the discovery manager for the device's network, not from this
        // instance's finder array.
        DeviceFinder finder = getDeviceFinderFor(network);

        WaitForNotification notifyMe = new WaitForNotification(deviceNode.getDbidObject());
        try
        {
            // Registered before the scan starts, so a result arriving before startWaiting is still
            // recorded; the finally step unregisters it even when waiting throws.
            finder.registerObserver(notifyMe);

            finder.deepScan(Collections.singletonList(da));
            notifyMe.startWaiting();
        }
        finally
        {
            finder.unregisterObserver(notifyMe);
        }


        UIDeviceData mismatchData = notifyMe.getData();

        // Each non-null detail expands into its own rows; a detail whose fields are all null adds
        // nothing.
        List<MismatchDetails> details = mismatchData.getMismatchInfo();
        for (MismatchDetails myDetail : details)
            if (myDetail != null)
                mismatches.addAll(buildDetailInfo(myDetail, pr));

        return mismatches;
    }

    /**
     * Refused while any finder is downloading. Otherwise rows are marked PROCESSING, routers above
     * them that are not imported are uploaded first on this thread, and then the devices upload on
     * a background uploader whose done hook clears the rows' state.
     */
    public void uploadMemory(final List<DataEntry> devices)
    {
        for ( int i = 0; i < deviceFinders.length; i++ )
            if ( deviceFinders[i].getCurrentPhase() == Phase.DOWNLOAD )
                return; //Don't allow uploads while download in progress.
        
        if (devices.size() > 0 && isAvailable())
        {
            setState(devices, UIState.PROCESSING);
            List<DeviceAddress> addresses = getAddresses(devices);
            
            List<DataEntry> routers = getUnimportedRoutersForDevices(devices);
            uploadAndWait(routers);

            WebUploader uploader = new WebUploader(deviceFinders, addresses, wbs)
            {
                public void done()
                {
                    WebBacnetDiscovery.this.setState(devices, null);
                }
            };
            uploader.execute();
        }
    }

    /**
     * Adds pending memory downloads for the devices of the entries.
     * @param entries The data entries to get devices from.
     */
    public void downloadMemory(List<DataEntry> entries)
    {
        download(getDownloadableDevices(entries), TaskSet.MEMORY_BBMD);
    }

    /**
     * Adds pending parameter downloads for the nodes of the entries.
     * @param entries The data entries to get equipment from.
     */
    public void downloadParams(List<DataEntry> entries)
    {
        // Selects the rows' nodes plus the driver of any virtual row whose driver needs parameters
        // resolved or downloaded.
        Set<CoreNode> downloadMe = getDownloadableParameterNodes(entries);
        download(downloadMe, TaskSet.PARAM_DOWN);
    }

    /**
     * Adds pending bbmd downloads for the devices of the entries.
     * @param entries The data entries to get devices from.
     */
    public void downloadBbmd(List<DataEntry> entries)
    {
        download(getDownloadableDevices(entries), TaskSet.BBMD);
    }

    /**
     * Adds pending schedule downloads for the devices of the entries.
     * @param entries The data entries to get devices from.
     */
    public void downloadScheds(List<DataEntry> entries)
    {
        download(getDownloadableDevices(entries), TaskSet.SCHEDULES);
    }

    /**
     * A virtual row and the row it refers to yield the same node, and the LinkedHashSet keeps one
     * copy while keeping selection order.
     */
    private Set<CoreNode> getDownloadableDevices(List<DataEntry> entries)
    {
        Set<CoreNode> devices = new LinkedHashSet<CoreNode>();
        for ( DataEntry entry : entries )
        {
            //A virtual entry is replaced by the entry it refers to
            if ( entry.isVirtual() )
                entry = entry.getVirtualEntry();

            CoreNode deviceNode = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
            devices.add(deviceNode);
        }
        return devices;
    }


    /**
     * @param entries data entries to determine downloads from
     * @return the nodes of the entries, plus the drivers of virtual entries whose driver parameters need resolving or downloading
     */
    private Set<CoreNode> getDownloadableParameterNodes(List<DataEntry> entries)
    {
        // Collects each row's node and, for virtual rows, possibly the driver above it; the set
        // avoids queueing a driver twice when several equipment rows share it.
        Set<CoreNode> uploadMe = new LinkedHashSet<CoreNode>();
        for ( DataEntry entry : entries )
        {
            CoreNode eqOrDevice = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
            uploadMe.add(eqOrDevice);

            try
            {
                if (entry.isVirtual())
                {
                    // Uses the cached state of the driver, not the row's own state; a node with no
                    // driver ends up in the catch and adds only itself.
                    UIState devDrvState = wbs.getDiscoveryCacheManager().getCachedState((CoreEquipmentNode)eqOrDevice.findMyDriver());
                    if (devDrvState == UIState.NEEDS_RESOLVE_DRIVER_PARAMS || devDrvState == UIState.NEEDS_DOWNLOAD_PARAMS)
                        uploadMe.add(eqOrDevice.findMyDriver());
                }
            }
            catch (CoreNotFoundException ignored){}
        }

        return uploadMe;
    }

    /**
     * Refused while any finder is uploading; an empty set or unavailable discovery does nothing.
     */
    private void download(Set<CoreNode> nodes, TaskSet task)
    {
        for ( int i = 0; i < deviceFinders.length; i++ )
            if ( deviceFinders[i].getCurrentPhase() == Phase.UPLOAD )
                return; //Don't allow downloads while upload in progress.

        if ( nodes.size() > 0 && isAvailable() )
        {
            Downloader downloader = new Downloader(wbs);
            try
            {
                // Each node gets the action in turn and completedActions runs once after all. An
                // IllegalNetworkTaskException stops the remaining nodes and skips
                // completedActions; the downloader is closed in either case.
                DownloadAction action = getAddPendingAction(task, downloader);
                for ( CoreNode node : nodes )
                    action.performAction(node);

                action.completedActions();
            }
            catch (IllegalNetworkTaskException e)
            {
                return;
            }
            finally
            {
                downloader.close();
            }
        }
    }

    /**
     * Subclasses may override this to supply a different action for the task set.
     */
    protected DownloadAction getAddPendingAction(TaskSet task, Downloader downloader)
    {
        return downloader.getAddPendingAction(task);
    }


    /**
     * Uses the same node selection and checks as downloadParams but queues PARAM_UP tasks through
     * download, so it is refused while a finder is uploading.
     */
    public void uploadParams(List<DataEntry> entries)
    {
        Set<CoreNode> downloadMe = getDownloadableParameterNodes(entries);
        download(downloadMe, TaskSet.PARAM_UP);
    }

    /**
     * Attempts to delete the passed in entries.  Embedded routers and entries with busy descendants are not deleted.
     * @param entries the entries to delete
     */
    public void delete(List<DataEntry> entries)
    {
        // Each row is handled separately, so a failure is logged and the loop goes on; the data
        // layer is committed once after all rows.
        for (DataEntry entry : entries)
        {
            try
            {
                boolean isEmbeddedRouter = (Boolean) entry.getAttribute(DiscoveryDataAttribute.IsEmbeddedRouter.attr());
                if (!isEmbeddedRouter && !isDescendantBusy(entry))
                    dataAccess.delete(entry);

            }
            catch (CJException e)
            {
                e.printStackTrace();
            } catch (CoreNodeDeletedException e) {
                trace.error("Unable to delete entry.", e);
            }
        }
        dataAccess.commit();
    }


    /**
     * A virtual row is replaced by the row it refers to. Unless that device is an embedded router
     * or has busy descendants, the node of every row referring to it is deleted. The commit runs
     * even when a lookup failed.
     */
    public void deleteControlPrograms(DataEntry deviceEntry)
    {
        try
        {
            if (deviceEntry.isVirtual())
                deviceEntry = deviceEntry.getVirtualEntry();

            boolean isEmbeddedRouter = (Boolean) deviceEntry.getAttribute(DiscoveryDataAttribute.IsEmbeddedRouter.attr());
            if (!isEmbeddedRouter && !isDescendantBusy(deviceEntry))
            {
                List<DataEntry> equipmentForDevices = dataAccess.getVirtualReferences(deviceEntry);

                for (DataEntry equipment : equipmentForDevices)
                {
                    CoreNode equipmentNode = (CoreNode) equipment.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
                    equipmentNode.delete();
                }
            }
        }
        catch (CJException ignored)
        {

        }
        dataAccess.commit();
    }

    /**
     * Detaches the listener from every finder before closing the data layer and progress; setting
     * wbs to null is what isClosed reports.
     */
    public void close()
    {
        for (int i = 0; i < deviceFinders.length; i++)
            if (deviceFinders[i] != null)
                deviceFinders[i].unregisterObserver(this.discoveryListener);
        dataAccess.close();
        progress.close();
        wbs = null;
    }

    public boolean isClosed()
    {
        return wbs == null;
    }

    /**
     * Subclasses may override this to supply finders from elsewhere; updateDeviceFinders and
     * getMemoryMismatchDetails both go through it.
     */
    protected DeviceFinder getDeviceFinderFor(CoreNetwork network) throws CJException
    {
        return BACnetDiscoveryManager.getDeviceFinder(network);
    }


    /**
     * Resolves the location's networks first and then maps each to its network number, keeping
     * list order.
     */
    private List<Integer> getNetworkIds(CoreNode location, boolean addRouterNetwork)
    {
        List<CoreNetwork> networks = this.getNetworks(location, addRouterNetwork);

        return getNetworkIds(networks);
    }

    private List<Integer> getNetworkIds(List<CoreNetwork> networks)
    {
        List<Integer> numbers = new ArrayList<Integer>();
        for (CoreNetwork network : networks)
        {
            numbers.add(network.getNetworkNumber());
        }
        return numbers;
    }

    /**
     * At the root or site types, and at the network tree's root (the server's own network, with the
     * networks below it), only top-level networks not yet discovered are used. Elsewhere
     * the subnetworks are used, plus the undiscovered network above a hardware device when
     * addRouterNetwork is set. A null location gives an immutable empty list.
     */
    private List<CoreNetwork> getNetworks(CoreNode location, boolean addRouterNetwork)
    {
        List<CoreNetwork> myNetworks = new ArrayList<CoreNetwork>();

        if (location == null)
            return Collections.emptyList();

        // Only top-level networks of node type 202 or 300 that are not yet discovered are added.
        if (location.getNodeType() == 5 || location.getNodeType() == 105 || location.getPath().equals("/trees/network"))
        {
            List topNets = CoreNetwork.findTopLevelNetworks(location.getSession());
            for (Iterator it = topNets.iterator(); it.hasNext(); )
            {
                CoreNetwork myNetwork = (CoreNetwork) it.next();
                if (myNetwork.getNodeType() == 202 || myNetwork.getNodeType() == 300)
                {
                    if (!myNetwork.isDiscovered())
                        myNetworks.add(myNetwork);
                }
            }
        }
        else
        {
            // Null slots from getSubNetworks are skipped.
            CoreNetwork[] subNets = getSubNetworks(location);
            for (int i = 0; i < subNets.length; i++)
            {
                if (subNets[i] != null)
                    myNetworks.add(subNets[i]);
            }
            // For a hardware device location, the undiscovered network directly above it joins the
            // list; discovered parents are left out.
            if (addRouterNetwork)
            {
                CoreNetwork parentNetwork = getParentNetwork(location);
                if (parentNetwork != null && !parentNetwork.isDiscovered())
                    myNetworks.add(parentNetwork);
            }
        }

        return myNetworks;
    }


    /**
     * Parent network of a hardware device, kept only when its media type is BACNET_IP; otherwise
     * null.
     */
    private static CoreNetwork getIpParentNetwork(CoreNode device)
    {
        CoreNetwork network = getParentNetwork(device);
        if (network != null && network.getMediaType() == MediaType.BACNET_IP)
            return network;

        return null;
    }

    /**
     * Only a CoreHWDevice has a parent network here; its parent is cast to CoreNetwork. Any other
     * node, or null, gives null.
     */
    private static CoreNetwork getParentNetwork(CoreNode device)
    {
        CoreNetwork network = null;
        if (device instanceof CoreHWDevice)
            network = (CoreNetwork) device.getParent();

        return network;
    }

    /**
     * The device's own dbid when its parent network is BACNET_IP, otherwise null;
     * updateDeviceFinders hands it to the matching progress object.
     */
    private Long getIpDeviceDbid(CoreNode ipDevice)
    {
        CoreNetwork ipNetwork = getIpParentNetwork(ipDevice);
        if (ipNetwork != null)
            return ipDevice.getDbidObject();

        return null;
    }

    /**
     * An undiscovered node in category 32768 is returned alone; an undiscovered node of type 233
     * or 305 gives its children of types 202 and 300; anything else gives an empty array.
     */
    public static CoreNetwork[] getSubNetworks(CoreNode location)
    {
        if (location.isInCategory(32768) && !location.isDiscovered())
        {
            CoreNetwork networkNode = (CoreNetwork) location;
            return new CoreNetwork[]{networkNode};
        }
        else if ((location.getNodeType() == 233 || location.getNodeType() == 305) && !location.isDiscovered())
        {
            List<CoreNode> networkNodes = location.getChildrenByType(new short[]{202, 300});
            CoreNetwork[] networkIds = new CoreNetwork[networkNodes.size()];
            for (int i = 0; i < networkIds.length; i++)
                networkIds[i] = (CoreNetwork) networkNodes.get(i);

            return networkIds;
        }
        return new CoreNetwork[0];
    }


    /**
     * Scans all finders in the manager, not only this instance's. For busy finders at 0.3 and 0.6
     * and an idle one at 0.1, the 0.3 finder wins. A busy finder at 1.0 is never picked, and with
     * none busy the result is null.
     */
    public DeviceFinder getLeastCompleteFinder()
    {
        double least = 1.0;
        DeviceFinder leastFinder = null;
        for (DeviceFinder finder : BACnetDiscoveryManager.getFinders())
        {
            if (finder.isBusy() && (finder.getFractionCompleted() < least))
            {
                least = finder.getFractionCompleted();
                leastFinder = finder;
            }
        }
        return leastFinder;
    }


    /**
     * Asks the network status whether any task affects a node below the row's core node; delete
     * and deleteControlPrograms skip such rows.
     */
    private static boolean isDescendantBusy(DataEntry locationEntry)
    {
        CoreNode location = (CoreNode) locationEntry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
        NetworkStatus status = new NetworkStatus();
        return status.isDescendantBusy(location);
    }

    /**
     * A lookup failure, such as no device above the node, gives false.
     */
    private boolean isLocationBusy(CoreNode location)
    {
        try
        {
            CoreHWDevice deviceNode = (CoreHWDevice) location.findMyDevice();

            NetworkStatus status = new NetworkStatus();
            return status.isDeviceAffected(deviceNode) || SourceFileUploader.isUploading(deviceNode);
        }
        catch (CJException e)
        {
            return false;
        }
    }

    /**
     * Both the router and device definitions must resolve to a latest driver definition; a missing
     * definition gives false.
     */
    public static boolean hasDiscoveryDrivers(CoreDataSession session)
    {
        try
        {
            DeviceDefinition routerDef = DeviceDefinition.getDefinitionByPath("/defs/core/autodiscoveryclones/bacnet_device_router_def");
            DeviceDefinition deviceDef = DeviceDefinition.getDefinitionByPath("/defs/core/autodiscoveryclones/bacnet_device_def");
            return CoreHWDevice.getLatestDriverDefinitionFromPattern(routerDef.getDriverPattern()) != null
                    && CoreHWDevice.getLatestDriverDefinitionFromPattern(deviceDef.getDriverPattern()) != null;
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Issues uploads for the given devices to the finders of their networks.
     * @param devices List of devices to upload.
     *
     */
    private void uploadAndWait(List<DataEntry> devices)
    {
        // Addresses are grouped by each finder's network and handed over on the calling thread; an
        // invalid address is logged and the next finder is still tried.
        List<DeviceAddress> addresses = getAddresses(devices);

        for ( int i = 0; i < deviceFinders.length; i++ )
        {
            List<DeviceAddress> myAddresses = getAddressesFor(deviceFinders[i].getNet(), addresses);
            if (myAddresses.size() > 0)
                try
                {
                    deviceFinders[i].upload(myAddresses, wbs);
                }
                catch (InvalidDeviceAddressException e)
                {
                    trace.error("Upload attempted on invalid address", e);
                }
        }
    }

    /**
     * A null state clears the row's state attribute; each row is updated in turn.
     */
    private void setState(List<DataEntry> entries, UIState state)
    {
        for (DataEntry entry : entries)
            setState(entry, state);
    }

    /**
     * Sets the attribute and then tells the listener which row id changed; failures are ignored,
     * leaving that row as it was.
     */
    private void setState(DataEntry entry, UIState state)
    {
        try
        {
            entry.setAttribute(DiscoveryDataAttribute.State.attr(), state);
            discoveryListener.update((Long)entry.getId());
        }
        catch (CJException ignored)
        {

        }
    }

    /**
     * Only rows with an address on the finder's network become jobs. Jobs compare equal by address
     * alone, so for two rows with the same address the first row's restriction is kept and the
     * second is dropped.
     */
    private List<QuickScanJob> getScanJobsForNetwork(DeviceFinder finder, List<DataEntry> entries, boolean restrictToSingleEquipment)
    {
        List<QuickScanJob> filtered = new ArrayList<QuickScanJob>(entries.size());
        for (DataEntry entry : entries)
        {
            DeviceAddress deviceAddress = getAddress(entry);
            if (deviceAddress != null && deviceAddress.getNetwork() == finder.getNet())
            {
                Long restriction = null;
                if (restrictToSingleEquipment)
                    restriction = getEquipmentRestriction(entry);

                QuickScanJob job = new QuickScanJob(deviceAddress, restriction, finder);
                if (!filtered.contains(job))
                    filtered.add(job);
            }
        }
        return filtered;
    }

    /**
     * Keeps the list order of the addresses whose network number matches; for addresses on
     * networks 1, 2, 1 and network 1, two addresses remain.
     */
    private static List<DeviceAddress> getAddressesFor(int network, List<DeviceAddress> addresses)
    {
        List<DeviceAddress> netAddr = new ArrayList<DeviceAddress>(addresses.size());
        for (DeviceAddress address : addresses)
            if (address.getNetwork() == network)
                netAddr.add(address);

        return netAddr;
    }

    private DeviceAddress getAddress(DataEntry entry)
    {
        return (DeviceAddress) entry.getAttribute(DiscoveryDataAttribute.DeviceAddress.attr());
    }

    /**
     * Rows without an address are skipped and repeated addresses are kept once, in first-seen
     * order.
     */
    private List<DeviceAddress> getAddresses(List<DataEntry> devices)
    {
        List<DeviceAddress> addresses = new ArrayList<DeviceAddress>(devices.size());
        for (DataEntry dev : devices)
        {
            DeviceAddress deviceAddress = getAddress(dev);
            if ( deviceAddress != null && !addresses.contains(deviceAddress) )
                addresses.add(deviceAddress);
        }
        return addresses;
    }

    /**
     * Starts at the parent, so the row itself never counts; returns the nearest ancestor flagged
     * as a router, or null once the parents run out.
     */
    private DataEntry getDeviceRouter(DataEntry entry)
    {
        entry = dataAccess.getParent(entry);
        while ( entry != null )
        {
            if ( entry.getAttribute(DiscoveryDataAttribute.IsRouter.attr()) == Boolean.TRUE )
                return entry;
            entry = dataAccess.getParent(entry);
        }
        return entry;
    }

    /**
     * The HashSet merges routers shared by several devices, so the returned list has no particular
     * order.
     */
    private List<DataEntry> getUnimportedRoutersForDevices(List<DataEntry> devices)
    {
        Set<DataEntry> routers = new HashSet<DataEntry>();

        for ( DataEntry dev : devices )
        {
            DataEntry router = getDeviceRouter(dev);
            if ( router != null )
            {
                if ( router.getAttribute(DiscoveryDataAttribute.IsImported.attr()) != Boolean.TRUE )
                    routers.add(router);
            }
        }

        return new ArrayList<DataEntry>(routers);
    }

    /**
     * Synchronised so concurrent requests don't rebuild the finders at once. With no finders it
     * builds from the stored networks; otherwise it recomputes the networks and rebuilds only when
     * their numbers differ. It returns true whenever finders already existed.
     */
    private boolean validateDeviceFinder()
    {
        synchronized (this)
        {
            if ( deviceFinders.length == 0 )
                return updateDeviceFinders(this.networks);
            else
            {
                List<CoreNetwork> networks = this.getNetworks(this.location, true);
                List<Integer> networkIds = getNetworkIds(networks);

                if ( !validateDeviceFindersUnchanged(networkIds) )
                {
                    updateDeviceFinders(networks);
                    this.networks = networks;
                    this.networkNumbers = networkIds;
                }

                return true;
            }
        }
    }

    /**
     * Detaches the listener from the old finders and creates one finder and one progress object
     * per network. Progress objects are handed to the combined manager together with the
     * location's timer. On a CJException every finder built so far is detached, the progress
     * objects are closed and the finders reset to empty.
     */
    private boolean updateDeviceFinders(List<CoreNetwork> myNetworks)
    {
        BacnetDiscoveryProgress progressListeners[] = new BacnetDiscoveryProgress[0];
        try
        {
            for (int i = 0; i < deviceFinders.length; i++)
                deviceFinders[i].unregisterObserver(this.discoveryListener);
            
            deviceFinders = new DeviceFinder[myNetworks.size()];
            progressListeners = new BacnetDiscoveryProgress[deviceFinders.length];

            CoreNetwork ipDeviceNetwork = getIpParentNetwork(this.location);

            for (int i = 0; i < deviceFinders.length; i++)
            {
                CoreNetwork network = myNetworks.get(i);
                deviceFinders[i] = getDeviceFinderFor(myNetworks.get(i));
                deviceFinders[i].registerObserver(this.discoveryListener);

                progressListeners[i] = new BacnetDiscoveryProgress(wbs);
                // Only the network that is the IP parent of the device at this location gets that
                // device's dbid.
                if (network.equals(ipDeviceNetwork)) //The network is the parent of the IP device at this location, so that device is tracked by the progress.
                    progressListeners[i].setMyDeviceDbid(getIpDeviceDbid(this.location));
                progressListeners[i].setDeviceFinder(deviceFinders[i]);
            }
            this.discoveryListener.setCache(wbs.getDiscoveryCacheManager());
            // The timer is keyed by the location dbid, so instances for the same location share
            // one timer, and an existing timer keeps the finders it was created with.
            WebDiscoverDevicesTimer timer = WebDiscoverDevicesTimer.getTimer(String.valueOf(location.getDbidObject()), deviceFinders);
            progress.setProgressManagers(progressListeners, timer);

            return true;
        }
        catch (CJException e)
        {
            for (int i = 0; i < deviceFinders.length; i++)
            {
                if (deviceFinders[i] != null)
                    deviceFinders[i].unregisterObserver(this.discoveryListener);

            }

            for (BacnetDiscoveryProgress listener : progressListeners)
                if (listener != null)
                    listener.close();

            // Leaves an empty finder array and the no-op timer, so later calls see no finders and
            // try to rebuild.
            deviceFinders = new DeviceFinder[0];
            progress.setProgressManagers(new BacnetDiscoveryProgress[0], WebDiscoverDevicesTimer.NO_OP);

            return false;
        }
    }

    /**
     * Order-insensitive comparison of sizes and membership: stored numbers 3 and 7 against new
     * numbers 7 and 3 count as unchanged, while 3 against 3 and 7 differs by size.
     */
    private boolean validateDeviceFindersUnchanged(List<Integer> checkNetworkNumbers)
    {
        if (checkNetworkNumbers.size() == this.networkNumbers.size())
        {
            for (Integer number : checkNetworkNumbers)
                if (!this.networkNumbers.contains(number))
                    return false;

            return true;
        }
        return false;
    }

    /**
     * Builds label, database value and module value rows for each field present in the detail, and
     * ends with one spacer when any row was added.
     */
    private List<Mismatch> buildDetailInfo(MismatchDetails d, PropertyResource pr)
    {
        List<Mismatch> mismatches = new ArrayList<Mismatch>();

        if (d.getType() == MismatchDetails.Type.LOGIC)
            mismatches.add(new Mismatch(pr.lookup("Program_Number") + ":", String.valueOf(d.getProgramNumber()), String.valueOf(d.getProgramNumber())));
        if (d.getFileName() != null)
            mismatches.add(new Mismatch(pr.lookup("File_Name") + ":", d.getFileName().getDbString(), d.getFileName().getModuleString()));

        // Driver-type details never show the download signature row.
        if (d.getDownloadSignature() != null && d.getType() != MismatchDetails.Type.DRIVER)
            mismatches.add(new Mismatch(pr.lookup("Download_Signature") + ":", d.getDownloadSignature().getDbString(), d.getDownloadSignature().getModuleString()));

        if (d.getModificationDate() != null)
        {
            String dbDateString = "";
            String moduleDateString = "";
            Date dbDate = d.getModificationDate().getDbDate();
            Date moduleDate = d.getModificationDate().getModuleDate();
            // A date at zero milliseconds GMT is shown as blank, as is a missing date.
            if (dbDate != null && CJTimeStamp.getMillisAtGmt(dbDate) != 0)
                dbDateString = dbDate.toString();
            if (moduleDate != null && CJTimeStamp.getMillisAtGmt(moduleDate) != 0)
                moduleDateString = moduleDate.toString();
            
            
            mismatches.add(new Mismatch(pr.lookup("Modification_Date") + ":", dbDateString, moduleDateString));
        }

        if (d.getSerialNumber() != null)
            mismatches.add(new Mismatch(pr.lookup("Device_Serial_Number") + ":", d.getSerialNumber().getDbString(), d.getSerialNumber().getModuleString()));

        if (d.getDeviceType() != null)
            mismatches.add(new Mismatch(pr.lookup("Device_Type") + ":", d.getDeviceType().getDbString(), d.getDeviceType().getModuleString()));

        if (d.getMemoryDownloadTime() != null)
        {
            // When the database value is missing the database cell shows "0"; the module value is
            // converted without that check.
            String dbDownloadTime = "0";
            if (d.getMemoryDownloadTime().getDbString() != null)
                dbDownloadTime = CJTimeStamp.getDateAtGmt(d.getMemoryDownloadTime().getDbString()).toString();
            Date moduleDownloadTime = CJTimeStamp.getDateAtGmt(d.getMemoryDownloadTime().getModuleString());

            mismatches.add(new Mismatch(pr.lookup("Memory_Download_Timestamp") + ":", dbDownloadTime, moduleDownloadTime.toString()));
        }
        if (mismatches.size() > 0)
            mismatches.add(Mismatch.SPACER);

        return mismatches;
    }

    /**
     * Background action that deep scans, finder by finder, the addresses on each finder's network;
     * an invalid address is logged and the next finder goes on.
     */
    private static class WebDeepScanner extends ThreadedFollowUpAction
    {
        List<DeviceAddress> addresses;
        DeviceFinder[] finders;

        private WebDeepScanner(DeviceFinder[] finders, List<DeviceAddress> addresses)
        {
            this.finders = finders;
            this.addresses = addresses;
        }

        public void threaded()
        {
            for (DeviceFinder finder : finders)
            {
                try
                {
                    List<DeviceAddress> myAddresses = getAddressesFor(finder.getNet(), addresses);
                    if (myAddresses.size() > 0)
                        finder.deepScan(myAddresses);
                }
                catch (InvalidDeviceAddressException e)
                {
                    trace.error("deepScan attempted on invalid address", e);
                }
            }
        }
    }

    /**
     * One quick status check of one address on one finder, optionally restricted to one equipment
     * dbid.
     */
    private static class QuickScanJob implements Runnable
    {
        DeviceAddress address;
        DeviceFinder finder;
        Long restriction;

        private QuickScanJob(DeviceAddress address, Long restriction, DeviceFinder finder)
        {
            this.address = address;
            this.restriction = restriction;
            this.finder = finder;
        }

        public void run()
        {
            try
            {
                // Session zombie exceptions are ignored, invalid addresses are logged, and other
                // runtime failures are logged as faults, so one failing job doesn't stop the pool
                // running the rest.
                finder.quickScan(address, restriction);
            }
            catch (CoreDataSession.ZombieException braaaaaiiiiins)
            {
                //Can be ignored
            }
            catch (InvalidDeviceAddressException e)
            {
                trace.error("quickScan attempted on invalid address", e);
            }
            catch (RuntimeException e)
            {
                //Keep running even if there is a problem with this job.
                CJProduct.logFault("Failed to check status of device " + address, e);
            }
        }

        /**
         * Equality and hash use only the address, so getScanJobsForNetwork keeps one job per
         * address whatever its restriction.
         */
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            QuickScanJob that = (QuickScanJob) o;

            if (!address.equals(that.address)) return false;
            return true;
        }

        public int hashCode()
        {
            return address.hashCode();
        }
    }

    /**
     * Runs the quick scan jobs of one network.  Multiple jobs run on a thread pool, and only one such scan may run
     * per network at a time.
     */
    private static class WebQuickScanner extends ThreadedFollowUpAction
    {
        /**
         * Static set shared by all instances and guarded by its own lock; it holds the networks
         * with a multi-job scan in progress.
         */
        public static Set<Integer> scanningNetworks = new HashSet<Integer>();
        
        List<QuickScanJob> addresses;
        int net;

        private WebQuickScanner(int net, List<QuickScanJob> addresses) throws CJException
        {
            this.net = net;
            this.addresses = addresses;

            // Only scans with more than one job claim the network, so a single-device check never
            // blocks or is blocked.
            if (addresses.size() > 1)
            {
                synchronized(scanningNetworks)
                {
                    if (scanningNetworks.contains(net))
                        throw new CJException("Already scanning on network " + net);
                    else
                        scanningNetworks.add(net);
                }
            }
        }

        public void threaded()
        {
            // A single job runs directly on this thread without a pool.
            if (addresses.size() == 1)
                addresses.get(0).run();
            else
            {
                // The pool runs at most 5 jobs at once and queues up to 100 more. A job offered
                // while all 5 threads are busy and the queue is full is run on this thread by
                // CallerRunsPolicy, so every job runs.
                ExecutorService pool = new ThreadPoolExecutor(5, 5, 0L, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>(100),
                        new NamedDefaultThreadFactory("WebQuickScanner"),
                        new ThreadPoolExecutor.CallerRunsPolicy());
                for (QuickScanJob address : addresses)
                    pool.execute(address);
                
                try
                {
                    pool.shutdown();
                    // Waits up to ten minutes for queued jobs to finish; if interrupted, the
                    // method returns while jobs may still be running.
                    pool.awaitTermination(10, TimeUnit.MINUTES);
                }
                catch (InterruptedException e)
                {
                    //Can be ignored
                } 
            }
        }

        /**
         * Releases the network only when this scanner claimed it, matching the condition in the
         * constructor.
         */
        public void done()
        {
            synchronized (scanningNetworks)
            {
                if (addresses.size() > 1)
                    scanningNetworks.remove(net);
            }
        }
    }

    private static class WebUploader extends ThreadedFollowUpAction
    {
        List<DeviceAddress> addresses;
        DeviceFinder[] finders;
        WebBrowserSession wbs;

        private WebUploader(DeviceFinder[] finders, List<DeviceAddress> addresses, WebBrowserSession wbs)
        {
            this.finders = finders;
            this.addresses = addresses;
            this.wbs = wbs;
        }

        public void threaded()
        {
            for ( DeviceFinder finder : finders )
            {
                List<DeviceAddress> myAddresses = getAddressesFor(finder.getNet(), addresses);
                if (myAddresses.size() > 0)
                    try
                    {
                        finder.upload(myAddresses, wbs);
                    }
                    catch (InvalidDeviceAddressException e)
                    {
                        trace.error("Upload attempted on invalid address", e);
                    }
            }
        }
    }

    /**
     * Measures the device search after broadcasts: it keeps searching while new devices keep
     * arriving, up to a maximum time, and reports progress while locating.
     */
    private static class WebDiscoverDevicesTimer implements Runnable, DeviceFinder.Observer
    {

        /**
         * Timer with no finders, used after a failed rebuild; starting it still runs a thread but
         * no observer is registered.
         */
        public static final WebDiscoverDevicesTimer NO_OP = new WebDiscoverDevicesTimer(new DeviceFinder[0]);

        public final static int MAX_WAIT = 60000; //Maximum ms to search for devices
        public final static int TIMEOUT = 5000; //ms to wait for a new device before the search stops

        /**
         * Shared per-location timers keyed by location dbid; its lock also guards startTimer and
         * the end of run.
         */
        public static Map<String, WebDiscoverDevicesTimer> locatingNetworks = new HashMap<String, WebDiscoverDevicesTimer>();

        DeviceFinder[] finders;
        long startTime;
        boolean locating = false;
        boolean foundDevice = false;

        private WebDiscoverDevicesTimer(DeviceFinder[] finders)
        {
            this.finders = finders;
        }

        public static WebDiscoverDevicesTimer getTimer(String key, DeviceFinder[] finders)
        {
            synchronized (locatingNetworks)
            {
                WebDiscoverDevicesTimer timer = locatingNetworks.get(key);
                if ( timer == null )
                {
                    timer = new WebDiscoverDevicesTimer(finders);
                    locatingNetworks.put(key, timer);
                }
                return timer;
            }
        }


        /**
         * Only NEW devices count. A finder with the global network number counts routers only; any
         * other finder counts devices on its network. A match sets foundDevice, which keeps the
         * wait loop going.
         */
        public void changed(UIDeviceData bean)
        {
            if ( bean.getCoreState() == UIDeviceData.CoreState.NEW )
            {
                for ( DeviceFinder finder : finders )
                {
                    if ( finder.getNet() == GLOBAL_FINDER_NETWORK_NUMBER )
                    {
                        if ( bean.isRouter() )
                            foundDevice = true;
                    }
                    else if ( finder.getNet() == bean.getNet() )
                        foundDevice = true;
                }
            }
        }
        public void phased(Phase from, Phase to, DeviceFinder finder){}

        public boolean isLocating()
        {
            return locating;
        }

        /**
         * Computes t / (t + 5000) for t milliseconds since start: 5000 ms gives 0.5 and 15000 ms
         * gives 0.75, so the bar climbs without reaching 1. When not locating it reports 1.
         */
        public float getPercentage()
        {
            if (isLocating())
            {
                float timeSpent = (new Date().getTime() - startTime);
                float pastTimeouts = timeSpent / TIMEOUT + 1;
                return timeSpent / (pastTimeouts * TIMEOUT);
            }
            return 1;
        }

        /**
         * Every call resets the start time, extending the maximum wait; only a call while idle
         * registers as observer and starts the waiting thread.
         */
        public void startTimer()
        {
            synchronized (locatingNetworks)
            {
                startTime = new Date().getTime();
                if (locating)
                    return;

                locating = true;
                for (DeviceFinder finder : finders)
                    finder.registerObserver(this);

                new Thread(this).start();
            }
        }

        /**
         * The finally step ends locating and detaches from the finders even if waiting throws.
         */
        public void run()
        {
            try
            {
                waitForDeviceTimeout();
            }
            finally
            {
                synchronized (locatingNetworks)
                {
                    locating = false;
                    for (DeviceFinder finder : finders)
                        finder.unregisterObserver(this);

                }
            }
        }

        /**
         * Starts with foundDevice true so at least one pause runs. Devices arriving at 3 s and 8 s
         * keep it going through the windows ending at 5 s and 10 s; with none in the next window
         * it stops near 15 s. It also stops once more than 60000 ms have passed since start.
         */
        private void waitForDeviceTimeout()
        {
            foundDevice = true;
            while (foundDevice)
            {
                foundDevice = false;
                timedPause(TIMEOUT);

                if (MAX_WAIT < (new Date().getTime() - startTime))
                    break;
            }
        }

        /**
         * Sleeps in 500 ms steps, count ms / 500 by integer division: 5000 gives ten steps; 1200
         * gives two steps, 1000 ms. Interrupts are swallowed and the next step continues.
         */
        private void timedPause(int ms)
        {
            if (ms <= 500)
            {
                try
                {
                    Thread.sleep(ms);
                }
                catch (InterruptedException e)
                {
                }
            }
            else
            {
                for (int i = 0; i < ms / 500; i++)
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Observer that captures the first non-EXISTING update for one device dbid and wakes a thread
     * waiting for it.
     */
    private static class WaitForNotification implements DeviceFinder.Observer
    {
        Object waitForMe = new Object();
        Long dbid;
        UIDeviceData data;

        public WaitForNotification(Long dbid) {
            this.dbid = dbid;
        }

        /**
         * Checks the data under the lock first, so a result that arrived before waiting needs no
         * wait. Otherwise it waits on the lock through a five-minute CJTimer and throws
         * CJException when the timer reports expiry.
         */
        public void startWaiting() throws CJException
        {
            synchronized (waitForMe)
            {
                if ( data == null ) //If the item has already been notified there is no point in waiting
                {
                    long time = TimeUnit.MINUTES.toMillis(5);
                    CJTimer waitTimer_Core = new CJTimer(time);
                    try
                    {
                        waitTimer_Core.waitUntilExpired(waitForMe);
                        if (waitTimer_Core.expired())
                            throw new CJException("DeviceFinder failed to respond after " + time + " ms");
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }

        public UIDeviceData getData()
        {
            return data;
        }

        /**
         * Updates for existing devices are ignored; a matching dbid stores the data and wakes all
         * waiters under the same lock startWaiting holds.
         */
        public void changed(UIDeviceData bean)
        {
            if ( bean.getCoreState() == UIDeviceData.CoreState.EXISTING )
                return;

            if (bean.getDbid().equals(dbid))
            {
                synchronized (waitForMe)
                {
                    this.data = bean;
                    waitForMe.notifyAll();
                }
            }
        }

        public void phased(Phase from, Phase to, DeviceFinder finder){}
    }

    /**
     * Fixed progress values shown while the Rnet connection is busy; only the error flag can
     * change after construction.
     */
    private static class StaticProgressManager implements ProgressManager
    {
        String msg;
        String phaseText;
        String type;
        float percentage;
        boolean error;
        boolean busy;

        private StaticProgressManager(String msg, String phaseText, String type, float percentage, boolean error, boolean busy)
        {
            this.msg = msg;
            this.phaseText = phaseText;
            this.type = type;
            this.percentage = percentage;
            this.error = error;
            this.busy = busy;
        }

        public String getMsg()
        {
            return this.msg;
        }

        public float getPercentage()
        {
            return this.percentage;
        }

        public String getProgressType()
        {
            return this.type;
        }

        public String getPhaseText()
        {
            return this.phaseText;
        }

        public boolean isErrorExists()
        {
            return this.error;
        }

        public void setErrorExists(boolean hasError)
        {
            this.error = hasError;
        }

        public boolean isBusy()
        {
            return this.busy;
        }
    }

    /**
     * Merges the progress of each finder with the discovery timer and quick-status text into one
     * view; most values come from the least complete busy finder.
     */
    private static class CombinedProgressManager implements ProgressManager
    {
        private BacnetDiscoveryProgress[] progressManagers = new BacnetDiscoveryProgress[0];
        private WebDiscoverDevicesTimer timer;
        boolean isRouterDiscovery = false;
        String quickStatusMessage = "";
        PropertyResource resource;

        public void setResource(PropertyResource resource)
        {
            this.resource = resource;
        }

        public void setRouterDiscovery(boolean isRouterDiscovery)
        {
            this.isRouterDiscovery = isRouterDiscovery;
        }

        /**
         * Closes the previous managers before replacing them, so a rebuild doesn't leave old
         * progress objects open.
         */
        public void setProgressManagers(BacnetDiscoveryProgress[] progressManagers, WebDiscoverDevicesTimer timer)
        {
            this.close();
            this.progressManagers = progressManagers;
            this.timer = timer;
        }

        public void startTimer()
        {
            timer.startTimer();
        }

        /**
         * A null or empty key clears the text; any other key is looked up in the resource, which
         * must be set first.
         */
        public void setQuickStatusProgress(String message)
        {
            if (message != null && message.length() != 0)
                quickStatusMessage = resource.lookup(message);
            else
                quickStatusMessage = "";
        }

        public String getMsg()
        {
            ProgressManager least = getLeastComplete();
            if (least == null)
                return "";
            else
                return least.getMsg();
        }

        /**
         * With no managers the invalid-connection text is shown. Without a busy manager it shows
         * the router or controller discovery text while the timer runs, chosen by
         * isRouterDiscovery, otherwise the quick-status text.
         */
        public String getPhaseText()
        {
            if (progressManagers.length == 0)
                return resource.lookup("Discovery_Invalid_Connection");
            
            ProgressManager least = getLeastComplete();
            if (least == null)
            {
                if (timer.isLocating())
                {
                    if (isRouterDiscovery)
                        return resource.lookup("Discovering_Routers_Phase");
                    else
                        return resource.lookup("Discovering_Controllers_Phase");
                }
                else
                    return quickStatusMessage;
            }
            else
                return least.getPhaseText();
        }

        public Phase getPhase()
        {
            BacnetDiscoveryProgress least = getLeastComplete();
            if (least == null)
                return Phase.NORMAL;
            else
                return least.getPhase();
        }

        /**
         * "DISCOVERY" while the timer searches and no finder is busy; an empty string when idle.
         */
        public String getProgressType()
        {
            ProgressManager least = getLeastComplete();
            if (least == null)
            {
                if (timer.isLocating())
                    return "DISCOVERY";
                else
                    return "";
            }
            else
                return least.getProgressType();
        }

        /**
         * Busy percentages are folded one at a time, each new value averaged with the running
         * result: 0.2, 0.4 and 0.8 give (0.2+0.4)/2 = 0.3, then (0.3+0.8)/2 = 0.55. With nothing
         * busy the result is 1, and then the timer's percentage is used while it searches.
         */
        public float getPercentage()
        {
            float totalPct = 1;
            boolean uninitialized = true;
            for ( BacnetDiscoveryProgress progress : progressManagers )
                if (progress.isBusy())
                {
                    if (uninitialized)
                    {
                        totalPct = progress.getPercentage();
                        uninitialized = false;
                    }
                    else
                    {
                        float progressPct = progress.getPercentage();
                        totalPct = (totalPct + progressPct) / 2;
                    }
                }

            if (progressManagers.length == 0)
                totalPct = 1;

            if (totalPct == 1 && timer.isLocating())
                totalPct = timer.getPercentage();


            return totalPct;
        }

        /**
         * Only finder progress counts; the discovery timer alone doesn't make this busy.
         */
        public boolean isBusy()
        {
            for ( BacnetDiscoveryProgress progress : progressManagers )
                if ( progress.isBusy() )
                    return true;

            return false;
        }

        public boolean isErrorExists()
        {
            for ( BacnetDiscoveryProgress progress : progressManagers )
                if ( progress.isErrorExists() )
                    return true;

            return false;
        }

        /**
         * Sets the flag on every finder progress; with no managers nothing changes.
         */
        public void setErrorExists(boolean hasError)
        {
            for ( BacnetDiscoveryProgress progress : progressManagers )
                progress.setErrorExists(hasError);
        }

        public void close()
        {
            for ( BacnetDiscoveryProgress progress : progressManagers )
                progress.close();
        }

        /**
         * Picks the busy manager with the lowest percentage; on a tie the earlier one is kept, and
         * with none busy the result is null.
         */
        private BacnetDiscoveryProgress getLeastComplete()
        {
            BacnetDiscoveryProgress leastComplete = null;
            float lowestCompletedValue = -1;
            for ( BacnetDiscoveryProgress progress : progressManagers )
            {
                float progressPct = progress.getPercentage();
                if ( progress.isBusy() && (leastComplete == null || progressPct < lowestCompletedValue) )
                {
                    lowestCompletedValue = progressPct;
                    leastComplete = progress;
                }
            }

            return leastComplete;
        }
    }    
}
