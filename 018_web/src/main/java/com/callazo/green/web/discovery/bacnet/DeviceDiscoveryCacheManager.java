package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.core.bacnet.discovery.BACnetDiscoveryManager;
import com.callazo.green.core.bacnet.discovery.DeviceFinder;
import com.callazo.green.core.bacnet.discovery.DiscoveryInfo;
import com.callazo.green.core.bacnet.discovery.DiscoveryProblem;
import com.callazo.green.core.bacnet.discovery.NetworkConflictInfo;
import com.callazo.green.core.bacnet.discovery.Phase;
import com.callazo.green.core.bacnet.discovery.UIDeviceData;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Maintains a cache of device discovery data and processes messages.
 */
public class DeviceDiscoveryCacheManager implements DeviceFinder.Observer {
    private static final CJTrace trace = new CJTrace(DeviceDiscoveryCacheManager.class);
    public static final String KEY = "DeviceDiscoveryCacheManager";

    /**
     * Problems become ERROR entries and info reports become BUSY entries. A null lookup result
     * adds no entry.
     */
    private DeviceFinder.ProblemReporter globalReporter = new DeviceFinder.ProblemReporter() {
        @Override
        public void report(DiscoveryProblem problem) {
            String message = networkMessagesText.lookup(problem.getProblemType(), problem.getSpecifics());
            addProcessMessage(problem.getServerNetwork(), UIState.ERROR, message);
        }

        @Override
        public void reportInfo(DiscoveryInfo info) {
            String message = networkMessagesText.lookup(info.getMsg(), String.valueOf(info.getNetwork()));
            addProcessMessage(info.getNetwork(), UIState.BUSY, message);
        }
    };

    /**
     * Both maps are guarded by the stateCache monitor.
     */
    private Hashtable<Long, UIDeviceData> stateCache = new Hashtable<Long, UIDeviceData>();//Keyed off dbid:UIDeviceData
    private Hashtable<Long, UIState> overrideStateCache = new Hashtable<Long, UIState>(); //Keyed off dbid:UIState

    /**
     * Guarded by its own monitor. Readers get copies rather than this list.
     */
    private List<ProcessMessageBean> processMessages = new ArrayList<ProcessMessageBean>(); //info, errors, log, etc.
    private CoreDataSession cds;

    PropertyResource staticText;
    PropertyResource networkMessagesText;

    /**
     * Registration happens before the data session opens. If opening fails, cds stays null and
     * device identifiers fall back to "N:unknown". close() undoes the registration.
     */
    public DeviceDiscoveryCacheManager(UserSession session) {
        this.staticText = new PropertyResource(session.getOperator().getUserLocale(), "StaticText");
        this.networkMessagesText = new PropertyResource(session.getOperator().getUserLocale(), "network-messages");
        registerListener();
        try{
            this.cds = CoreDataSession.open(session);
        }catch(Throwable e){
            

        }
    }

    private void registerListener() {
        BACnetDiscoveryManager.registerGlobalListener(this);
    }

    private void unregisterListener(){
        BACnetDiscoveryManager.unregisterGlobalListener(this);
    }

    public DeviceFinder.ProblemReporter getProblemReporter(){
        return globalReporter;
    }

    /**
     * Unregistering comes first, so later callbacks do not refill the caches after they are
     * cleared.
     */
    public void close(){
        unregisterListener();
        if (cds != null){
            cds.close();
        }
        stateCache.clear();
        overrideStateCache.clear();
        synchronized (processMessages) {
            processMessages.clear();
        }
    }

    /**
     * Specify a state which will override the state cache
     * for the corresponding device
     *
     * @param device the target of the override
     * @param state the override value
     * TODO This is applicable to other entities other than devices, not sure it should live at the device level
     */
    public void setOverride(CoreHWDevice device, UIState state) {
        // The stateCache lock is taken because that monitor also guards overrideStateCache. A null
        // state removes the override, so the cached data decides again.
        synchronized (stateCache) {
            if (trace.detail) {
                trace.info("Cache state overridden to " + state + " for " + device.getDbid() + " "+ device.getDisplayName());
            }
            if (state == null) {
                overrideStateCache.remove(device.getDbid());
            }
            else {
                overrideStateCache.put(device.getDbid(), state);
            }
        }
    }

    /**
     * Finds the current UIState for the specified device from the internal cache.
     * If no state is available, returns UIState.UNKNOWN.
     * <p></p>
     * This method should be used in place of {@link UIState#getUIState(UIDeviceData)}
     * when there is already a similar cached UIDeviceData available. It actually
     * calls getUIState() internally, by looking up a UIDeviceData and then using it.
     *
     * @param device used to find the cached UIDeviceData
     * @return uistate made from cached UIDeviceData or UIState.UNKNOWN
     */
    public UIState getCachedState(CoreHWDevice device){
        return getCachedState(device.getDbidObject());
    }

    /**
     * The device-level state is refined per equipment for mismatch and download states. The
     * device's state may come from another equipment or from the driver. If the device cannot be
     * found, UNKNOWN is returned.
     */
    public UIState  getCachedState(CoreEquipmentNode equipment){
        try{
            CoreHWDevice device = (CoreHWDevice) equipment.findMyDevice();
            UIState state = getCachedState(device.getDbidObject());
            if(state == UIState.NEEDS_RESOLVE_EQUIP_PARAMS
                    || state == UIState.NEEDS_RESOLVE_DRIVER_PARAMS){
                state = getMismatchState(equipment, device);
            }
            if(state == UIState.NEEDS_DOWNLOAD_PARAMS){
                state = getDownloadState(equipment, device);
            }

            return state;
        }catch(CoreNotFoundException e){

        }
//TODO do not leak the 'unknown' UIState out to the users. This is a substitute for something an interator might use to disambiguate a lack of information.
        return UIState.UNKNOWN;
    }

    private UIState getMismatchState(CoreEquipmentNode equipment, CoreHWDevice device){
        
        UIDeviceData data = getCachedData(device);

        // For the first category, a mismatch of this equipment or of the device's driver decides
        // the state. For the second category, only this equipment's mismatch counts, and it is
        // reported as a driver-parameter mismatch. Pending schedules come next; if none of these
        // apply, the result is CONFIRMED.
        if(equipment.isInCategory(8192)){
            if(data.getMismatchedEquipments().contains(equipment.getDbidObject())){
                return UIState.NEEDS_RESOLVE_EQUIP_PARAMS;
            }else
            if(data.getMismatchedEquipments().contains(device.getDriver().getDbidObject())){
                return UIState.NEEDS_RESOLVE_DRIVER_PARAMS;
            }else
            if(data.isScheduleDownloadNeeded()){
                return UIState.NEEDS_DOWNLOAD_SCHEDS;
            }
        }else if(equipment.isInCategory(1048576)){
            if(data.getMismatchedEquipments().contains(equipment.getDbidObject())){
                return UIState.NEEDS_RESOLVE_DRIVER_PARAMS;
            }else if(data.isScheduleDownloadNeeded()){
                return UIState.NEEDS_DOWNLOAD_SCHEDS;
            }
        }

        return UIState.CONFIRMED;
    }

    private UIState getDownloadState(CoreEquipmentNode equipment, CoreHWDevice device) throws CoreNotFoundException {
        UIDeviceData data = getCachedData((CoreHWDevice) equipment.findMyDevice());

        // Checks follow the same order as getMismatchState: equipment mismatch, then driver
        // mismatch, then schedules, else CONFIRMED.
        if(data.getMismatchedEquipments().contains(equipment.getDbidObject())){
            return UIState.NEEDS_DOWNLOAD_PARAMS;
        }else
        if(data.getMismatchedEquipments().contains(device.getDriver().getDbidObject())){
            return UIState.NEEDS_DOWNLOAD_PARAMS;
        }else
        if(data.isScheduleDownloadNeeded()){
            return UIState.NEEDS_DOWNLOAD_SCHEDS;
        }

        return UIState.CONFIRMED;
    }

    /**
     * Gets a message describing details of current state for the specified device.
     * The details are formatted based on the current locale.
     *
     * @param device The device
     * @return the details string or null.
     * TODO should this be given UIDeviceData instead?
     */
    public String getCachedStateDetails(CoreHWDevice device) {
        UIDeviceData data = getCachedData(device);
        if (data != null)
            return buildFoundMessage(data, networkMessagesText);
        return null;
    }

    /**
     * gets the {@link UIDeviceData} associated with the specified CoreHWDevice from the internal cache
     *
     * @param device used to find the cached {@link UIDeviceData}
     * @return the UIDeviceData associated with the given device
     * TODO should this be based on Core* beans instead?
     */
    public UIDeviceData getCachedData(CoreHWDevice device) {
        // Returns null when the device has no cached data yet.
        UIDeviceData data;
        synchronized (stateCache) {
            data = stateCache.get(device.getDbidObject());
        }
        return data;
    }

    /**
     * internal implementation of getCachedState(CoreHWDevice)
     * @throws NullPointerException if dbid is null.
     */
    protected UIState getCachedState(Long dbid) {
        // The override is checked first and hides any cached data until the next accepted
        // changed() for this dbid removes it.
        synchronized (stateCache) {
            UIState state = overrideStateCache.get(dbid);
            if (state != null)
                return state;
            UIDeviceData data = stateCache.get(dbid);

            if (data != null)
                return UIState.getUIState(data);

            return UIState.UNKNOWN;
        }
    }

    public void clearProcessMessages() {
        synchronized (processMessages) {
            processMessages.clear();
        }
    }

    /**
     * removes the ProcessMessageBeans which belong to the given device or to any of the given networks
     *
     * @param networks network numbers whose messages are removed
     * @param dbid dbid of the device whose messages are removed
     */
    public void clearProcessMessages(Set<Integer> networks, long dbid) {
        // A message matches when either its device dbid equals dbid or its network is in networks.
        synchronized (processMessages){
            Iterator<ProcessMessageBean> iterator = processMessages.iterator();
            while(iterator.hasNext()){
                ProcessMessageBean messageBean = iterator.next();
                if(messageBean.getDbid() == dbid
                                ||
                        networks.contains(messageBean.getNetworkNumber())){
                    iterator.remove();
                }
            }
        }
    }

    /**
     * @return a copy of the list of process messages
     */
    public List<ProcessMessageBean> getProcessMessages(){
        // The copy is made under the lock, so callers can iterate it while new messages arrive.
        List<ProcessMessageBean> messages = null;
        synchronized(processMessages){
            messages = new ArrayList<ProcessMessageBean>(processMessages);
            return messages;
        }
    }

    /**
     * Uses the same match rule as clearProcessMessages(Set, long). Returns a new list, which is
     * empty when nothing matches.
     */
    public List<ProcessMessageBean> getProcessMessages(Set<Integer> networks, long dbid){
        List<ProcessMessageBean> messages = null;
        synchronized(processMessages){
            messages = new ArrayList<ProcessMessageBean>();
            for (ProcessMessageBean msg : processMessages){
                if(msg.getDbid() == dbid
                                ||
                        networks.contains(msg.getNetworkNumber())){
                    messages.add(msg);
                }

            }
            return messages;
        }
    }

    /**
     * A null message is dropped, so states without message text add no entry.
     */
    private void addProcessMessage(int networkNumber, UIState state, String message){
        synchronized(processMessages){
            if(message != null){
                ProcessMessageBean bean = new ProcessMessageBean(networkNumber, state, new Date(), message);
                processMessages.add(bean);
            }
        }
    }

    private void addProcessMessage(int networkNumber, long dbid, UIState state, String message){
        synchronized(processMessages){
            if(message != null){
                ProcessMessageBean bean = new ProcessMessageBean(networkNumber, dbid, state, new Date(), message);
                processMessages.add(bean);
            }
        }
    }

    /**
     * Observer callback. The progress percent is copied into an existing entry even when the rest
     * of the change is rejected. A quick status mismatch never replaces a cached MISMATCH_MEMORY
     * entry, because that entry carries more detail.
     */
    public void changed(UIDeviceData bean){
        synchronized (stateCache) {
            if(trace.verbose){
                trace.info("Cache received change: " + bean.getDbid() + " " + bean);
            }
            // determines if the new bean should replace the old bean in the cache
            // replaceable == (no old bean in the cache)
            // || (!new.isExisting() && (new.isBadDeviceId || new.isDeviceIdMismatch || new.isBackupInProgress || new.isUploadPermitted))

            Long dbid = bean.getDbid();
            UIDeviceData oldData = stateCache.get(dbid);
            if(oldData != null){
                oldData.setPercent(bean.getPercent());//just update the progress
                if(UIState.isQuickStatusMismatch(bean)){
                    // if the new bean turns out be a "quick status mismatch", and the existing bean is a "mismatch memory" then
                    // changed event is rejected
                    if(oldData.getCoreState() == UIDeviceData.CoreState.MISMATCH_MEMORY){
                        if(trace.detail){
                            trace.info("Cache rejected change because a more detailed version exists in cache " + oldData.getDbid() + " " + oldData);
                        }
                        return;
                    }
                }
            }

            // Any change that passes the mismatch check drops a manual override, even if
            // checkAndAddToCache then keeps the old data.
            overrideStateCache.remove(bean.getDbid());

            // Only data that was actually stored adds a process message, so an identical repeat
            // report logs nothing.
            if(checkAndAddToCache(dbid, oldData, bean)){
                //if it replaced the old beam or there previously was no old bean,
                // then add to the process list.
                String message = buildFoundMessage(bean, networkMessagesText);
                addProcessMessage(bean.getNet(), bean.getDbid(), UIState.getUIState(bean), message);
                if(trace.detail){
                    trace.info("Cached change: " + bean.getDbid() + " " + bean);
                }
            }
        }
    }
    
    /**
     * called by changed() to encapsulate the logic which decides of the data should be cached.
     *
     * @return true if the new UIDeviceData was put into the cache,
     *         false if it is irrelevant with respect to the old UIDeviceData
     */
    private boolean checkAndAddToCache(Long dbidObject, UIDeviceData oldBean, UIDeviceData newBean){

        // Rules as coded: with no old entry the new data is always stored. A non-EXISTING report
        // replaces any entry unless it is equal. An EXISTING report replaces an entry only when
        // that entry is NO_COMM.
        boolean existing = newBean.getCoreState() == UIDeviceData.CoreState.EXISTING;
        
        boolean specialCase_ReadComment =
                oldBean != null
                && oldBean.getCoreState() == UIDeviceData.CoreState.NO_COMM //TODO or ERROR?
                && existing;

        boolean replaceable =  //should the new bean replace the old one. I.e. can an existing cached value be overridden
                !existing || specialCase_ReadComment; //EXISTING is highest priority, never replaced.
        
        if(oldBean != null && !replaceable){
            return false;
        }
        // Equal data is not stored again, which keeps duplicate messages out of the process list.
        if(newBean.equals(oldBean)){
            return false;
        }
        stateCache.remove(dbidObject);
        stateCache.put(dbidObject, newBean);
        return true;
    }

    /**
     * Phase changes are ignored here; only device changes update the cache.
     */
    public void phased(Phase from, Phase to, DeviceFinder finder) {
    }

    /**
     * Builds a message that describes the device data in the UIDeviceData bean from the perspective of
     * device discovery having found it.
     *
     * @param bean Contains the raw device data returned from a discovery phase
     * @param resource used to locate the message text for the current locale
     * @return the message text, or null if the state has no key or is verbose
     */
    private String buildFoundMessage(UIDeviceData bean, PropertyResource resource) {
        // Returns null for states that have no key or are verbose, so no log entry is made for
        // them. Other states use keys built as "controller_status_log_" plus the state key, except
        // ERROR without conflicts, which uses the error type as its key.
        UIState state = UIState.getUIState(bean);
        String key = state.getKey();
        if(key != null && !state.isVerbose()){//return a specific message
//TODO deal with the case where you have a missing device, and name it? "Missing device XYZ 5:12345"
            
            if (state == UIState.ERROR) { //TODO can this be moved into getUIState() ?
                // Network conflicts take precedence over the error type and detail. Each
                // conflict's toString() is written on its own line.
                if(bean.getNetworkConflicts().size() > 0){
                    StringBuffer buffer = new StringBuffer();
                    for(NetworkConflictInfo info : bean.getNetworkConflicts()){
                        buffer.append(info.toString());
                        buffer.append("\n");
                    }
                    return resource.lookup("controller_status_log_network_conflicts", new String[]{
                            getDeviceIdentifier(bean), buffer.toString()
                    });
                }else{
                    return resource.lookup(bean.getErrorType(), new String[]{
                            getDeviceIdentifier(bean), bean.getErrorDetail()
                    });
                }
            }else if (state == UIState.MISSING_FILES) {
                return resource.lookup("controller_status_log_" + key, new String[]{
                        getDeviceIdentifier(bean), bean.getErrorDetail()
                });
            }else if (state == UIState.DOWNLOAD_FAILED) {
                // The task set is shown by its localized name, looked up as "TaskSet_" followed by
                // the task set value.
                String taskString = resource.lookup("TaskSet_" + bean.getDownloadTaskSet());
                return resource.lookup("controller_status_log_" + key, new String[]{
                        getDeviceIdentifier(bean), taskString, bean.getErrorDetail()
                });
            }
            else if (state == UIState.NO_UPLOAD_PERMISSION || state == UIState.NO_DOWNLOAD_PERMISSION) {
                return resource.lookup("controller_status_log_" + key, new String[]{
                        getDeviceIdentifier(bean), bean.getErrorDetail()
                });
            }
            
            return resource.lookup("controller_status_log_" + key, getDeviceIdentifier(bean));
        }
        return null;
    }

    /**
     * Builds a message which reflects the progress of discovery for the network in question.
     * <ul>
     * <li>
     * If the new phase is cancellable, a start message is generated for that new phase.
     * </li>
     * <li>
     * Otherwise, if the old phase is cancellable, a completion message is generated for that old phase.
     * </li>
     * </ul>
     *
     * @param from old phase
     * @param to new phase
     * @param finder in use
     * @param resource to lookup the actual text of the message based on the specific key
     * @return the message, or null if no message should be logged
     */
    public String buildPhaseMessage(Phase from, Phase to, DeviceFinder finder, PropertyResource resource) {
        // If both phases are cancellable, only the start message for the new phase is returned.
        int net = finder.getNet();
        
        if(to.isCancellable()){
            return resource.lookup(to.getStartKey(), String.valueOf(net));
        }else if(from.isCancellable()){
            return resource.lookup(from.getCompleteKey(), String.valueOf(net));
        }
        return null;
    }

    /**
     * Construct device identifier as "Name (N:MAC)", falling back to "N:unknown"
     */
    private String getDeviceIdentifier(UIDeviceData bean) {

        // Fallback order: the node's display name from the data session, then a localized Router
        // or Device label, then "N:unknown". The label includes the rotary address when
        // AutoDeviceId is supported. Both name forms keep the " (N:MAC)" suffix. With no MAC
        // address the result is "N:unknown"; for net 5 that is "5:unknown".
        try {
            if (bean.getMacAddress() != null) {
                int net = bean.getNet();
                String mac = CJCommUtility.createSimpleMacAddressString(bean.getMacAddress(), bean.getMediaType());
                String subscript = " ("+net+":"+mac+")";
//Looks up the device's name, when there is no device in the db to get the name from try to fall
//back on a Device N, or Router N pattern, before just falling all of the way back to simply "N:unknown"

                //try to find the Core*
                try{
                    // If the session failed to open, no label fallback is used and the result is
                    // "N:unknown".
                    if(cds != null){
                        CoreNode device = cds.getNode(bean.getDbid());
                        return device.getDisplayName() + subscript;
                    }
                }catch(Throwable e){
                    //if the device is not yet in the Core tree, or something
                    if(Feature.AutoDeviceId.isSupported()){
                        if(bean.isRouter()){
                            return staticText.lookup("Router") + " " + bean.getRotaryAddress() + subscript;
                        }else{
                            return staticText.lookup("Device") + " " + bean.getRotaryAddress() + subscript;
                        }
                    }else{
                        if(bean.isRouter()){
                            return staticText.lookup("Router") + subscript;
                        }else{
                            return staticText.lookup("Device") + subscript;
                        }
                    }
                }
            }
        }catch (CJException ex) {
            //still means an unknown device on the driver or something.
        }
        return bean.getNet() + ":unknown";
    }

}
