/*
 * Simulates BACnet device discovery for the web UI without touching a network. It keeps one
 * UIDeviceData bean per DeviceAddress, seeded from a discovery data access layer, and moves those
 * beans through scan and upload states with fixed sleeps. Broadcasts create router or device
 * entries in the data layer, and scans and uploads rewrite each bean's core state. Each state
 * change goes through fake_notifyObservers, which first copies the derived UIState into the
 * matching data entry and its equipment references, then tells the observers. setDataAccessLayer
 * must run first, because the other operations read the data layer or the bean map it fills.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.core.bacnet.discovery.DeviceAddress;
import com.callazo.green.core.bacnet.discovery.DeviceFinder;
import com.callazo.green.core.bacnet.discovery.InvalidDeviceAddressException;
import com.callazo.green.core.bacnet.discovery.NetworkKey;
import com.callazo.green.core.bacnet.discovery.Phase;
import com.callazo.green.core.bacnet.discovery.UIDeviceData;
import com.callazo.green.core.data.AbstractChangeWatcherGlobal;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.GenericDataEntry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MockUIDeviceFinder extends DeviceFinder {
    /**
     * Sleep in milliseconds for each scanned device; an upload sleeps ten times this, which is
     * 5000 ms at the default.
     */
    public static int SCAN_DELAY = 500;
    public static int DISCOVER_DELAY = 300;

    DeviceFinder finder;

    CoreDataSession cds;

    /**
     * Progress counters read through getCompletedSteps and getTotalSteps; deepScan and upload set
     * them, then reset both to zero after their loops.
     */
    int stepsCompleted;
    int stepsTotal;
    /**
     * volatile so that a cancel from another thread is seen by the scan and upload loops, which
     * check it before each address.
     */
    volatile boolean canceled = false;

    /**
     * Keyed by the device's network and instance; addBean stores a bean under a null key when the
     * entry has no address.
     */
    Map<DeviceAddress, UIDeviceData> beansByAddress = new HashMap<DeviceAddress, UIDeviceData>();

    MockBacnetDiscoveryDataAccessLayer dataAccess;

    public MockUIDeviceFinder(NetworkKey netKey) {
        super(netKey);
    }

    /**
     * Loads existing device entries as EXISTING beans before the listener is registered, so
     * entries added later arrive through MockListener.nodeAdd as NEW beans with notification.
     */
    public void setDataAccessLayer(MockBacnetDiscoveryDataAccessLayer dataAccess){
        this.dataAccess = dataAccess;

        List<DataEntry> children = dataAccess.getChildren(null);
        for(DataEntry child: children)
            initializeData(child);
        dataAccess.setListener(new MockListener());
    }

    /**
     * Next instance number and dbid for created devices; sendBroadcast advances both by one per
     * device.
     */
    int deviceInstance = 1610200;
    int deviceDbid = 80000;
    /**
     * Depth-first walk starting from the children of the root (getChildren(null)); networks and
     * equipment are walked through, but only the other entries become beans, and observers are not
     * notified.
     */
    private void initializeData(DataEntry entry){
        if(entry.getAttribute(DiscoveryDataAttribute.IsNetwork.attr()) != Boolean.TRUE &&
                entry.getAttribute(DiscoveryDataAttribute.IsEquipment.attr()) != Boolean.TRUE){
            addBean(entry, UIDeviceData.CoreState.EXISTING, false);
        }
        List<DataEntry> children = dataAccess.getChildren(entry);
        for(DataEntry child: children)
            initializeData(child);
    }

    /**
     * Builds a bean from the entry's id, address, router flag and name, with an empty MAC and no
     * media type; a later bean with the same address replaces the earlier one in the map.
     */
    public UIDeviceData addBean(DataEntry entry, UIDeviceData.CoreState state, boolean notify){
        DeviceAddress address = (DeviceAddress) entry.getAttribute(DiscoveryDataAttribute.DeviceAddress.attr());

        UIDeviceData bean = new UIDeviceData();
        bean.setDbid((Long)entry.getId());

        if(address != null){
            bean.setNet(address.getNetwork());
            bean.setDevInstance(address.getInstance());
        }
        bean.setRouter(Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsRouter.attr())));
        bean.setMacAddress(new byte[0]);
        bean.setDeviceName((String)entry.getAttribute(DiscoveryDataAttribute.DeviceName.attr()));
        bean.setMediaType(null);
        bean.setCoreState(state);

        beansByAddress.put(address, bean);

        if(notify)
            fake_notifyObservers(bean);

        return bean;
    }
    /**
     * Linear search by dbid that returns right after the removal, so the key set is not iterated
     * again once the map has changed. Only the first match is removed, and an unknown dbid leaves
     * the map as it is.
     */
    private void removeBean(Long dbid){
        for(DeviceAddress address: beansByAddress.keySet()){
            UIDeviceData bean = beansByAddress.get(address);
            if(bean.getDbid().equals(dbid)){
                beansByAddress.remove(address);
                return;
            }
        }
    }

    /**
     * Unlike addBean, the address comes from the core device: the network number from a
     * CoreBACnetNetwork parent, else 0, and the instance from the device number. The bean is also
     * pushed into the data layer through addDevice.
     */
    public UIDeviceData addRealDeviceAsMockObject(CoreBACnetHWDevice device, boolean notify){

        UIDeviceData bean = new UIDeviceData();
        bean.setDbid(device.getDbidObject());
        CoreNode node = device.getParent();
        if(node instanceof CoreBACnetNetwork){
            CoreBACnetNetwork net = (CoreBACnetNetwork) node;
            bean.setNet(net.getNetworkNumber());
        }
        else
            bean.setNet(0);

        bean.setDevInstance(device.getDeviceNumber());
        bean.setRouter(false);
        bean.setMacAddress(new byte[0]);
        bean.setDeviceName(device.getDisplayName());
        bean.setMediaType(null);
        bean.setCoreState(UIDeviceData.CoreState.EXISTING);

        DeviceAddress deviceAddress = new DeviceAddress(bean.getNet(), bean.getDevInstance());

        beansByAddress.put(deviceAddress, bean);
        dataAccess.addDevice(bean);
        if(notify)
            fake_notifyObservers(bean);

        return bean;
    }

    /**
     * A net of -1 creates five routers on the root IP network, and any other net creates five
     * devices on the MSTP network. From the initial counters, the first call makes dbids 80000 to
     * 80004 with instances 1610200 to 1610204, and the next call continues at 80005. A CJException
     * ends the loop silently and keeps the devices created so far.
     */
    public void sendBroadcast(UserSession us) {
        canceled = false;
        try{
            if(getNet() == -1){
                GenericDataEntry rootIpNetwork = (GenericDataEntry) dataAccess.queryById(MockBacnetDiscoveryDataAccessLayer.ROOT_NETWORK_DBID);
                int network = (Integer)rootIpNetwork.getAttribute(DiscoveryDataAttribute.Network.attr());
                for(int i=0; i<5; i++){
                    DataEntry router = dataAccess.createDevice(new Long(deviceDbid), "router" + deviceDbid, "Router " + deviceDbid, network, deviceInstance, rootIpNetwork);
                    addBean(router, UIDeviceData.CoreState.NEW, true);
                    deviceDbid++;
                    deviceInstance++;
                }
            }
            else{
                GenericDataEntry mstpNetwork = (GenericDataEntry) dataAccess.queryById(MockBacnetDiscoveryDataAccessLayer.MSTP_NETWORK_DBID);
                int network = (Integer)mstpNetwork.getAttribute(DiscoveryDataAttribute.Network.attr());
                for(int i=0; i<5; i++){
                    DataEntry device = dataAccess.createDevice(new Long(deviceDbid), "device" + deviceDbid, "Device " + deviceDbid, network, deviceInstance, mstpNetwork);
                    addBean(device, UIDeviceData.CoreState.NEW, true);
                    deviceDbid++;
                    deviceInstance++;
                }
            }
        }
        catch(CJException e){
        }
    }

    public void setReporter(ProblemReporter reporter) {
    }

    public int getCompletedSteps() {
        return stepsCompleted;
    }

    public double getFractionCompleted() {
        return 0;
    }

    public String getMessage() {
        return null;
    }

    public int getTotalSteps() {
        return stepsTotal;
    }

    public boolean hasCancelled() {
        return canceled;
    }

    public void operationHasBeenCanceled() {
        canceled = true;
    }

    /**
     * Counts one step per address, but fake_scan only counts addresses that have a bean, so the
     * completed count can stay below the total. A cancel takes effect before the next address, and
     * the phase goes back to NORMAL after the loop.
     */
    public void deepScan(List addresses) throws InvalidDeviceAddressException {
        validateDeviceAddresses(addresses);
        canceled = false;

        setCurrentPhase(Phase.DEEP_SCAN);
        stepsTotal = addresses.size();
        stepsCompleted = 0;

        for (Iterator iterator = addresses.iterator(); iterator.hasNext() && !canceled; ) {
            DeviceAddress address = (DeviceAddress) iterator.next();
            fake_scan(address);
        }

        stepsCompleted = 0;
        stepsTotal = 0;
        setCurrentPhase(Phase.NORMAL);
    }

    public void upload(List addresses, UserSession us) throws InvalidDeviceAddressException {
        validateDeviceAddresses(addresses);

        setCurrentPhase(Phase.UPLOAD);
        canceled = false;

        // Two steps per address, one from fake_scan and one from fake_upload, and each is counted
        // only for addresses with a bean. For three known addresses the total is 6, and the count
        // reaches 6 unless the run is cancelled.
        stepsTotal = addresses.size() * 2;
        stepsCompleted = 0;

        for (Iterator iterator = addresses.iterator(); iterator.hasNext() && !canceled; ) {
            DeviceAddress address = (DeviceAddress) iterator.next();
            fake_scan(address);
            UIDeviceData bean = beansByAddress.get(address);
            if(bean != null){
                // BUSY is published between the scan result and the long upload sleep, so
                // observers see the device as busy for that time.
                bean.setCoreState(UIDeviceData.CoreState.BUSY);
                fake_notifyObservers(bean);
            }
            fake_upload(address);
        }

        stepsCompleted = 0;
        stepsTotal = 0;

        setCurrentPhase(Phase.NORMAL);

    }

    /**
     * Moves a known bean to the next scanned state with no delay and no step counting; unknown
     * addresses are ignored.
     */
    public void quickScan(DeviceAddress address, Long restrictToEquipment) throws InvalidDeviceAddressException {
        validateDeviceAddress(address);
        UIDeviceData bean = beansByAddress.get(address);
        if(bean != null){
            bean.setCoreState(fake_getScannedState());
            fake_notifyObservers(bean);
        }

    }

    public void cancel(UserSession us) {
        canceled = true;
    }

    /**
     * Writes the UIState derived from the bean onto its data entry and onto each virtual reference
     * of that entry. A CJException from the lookup or an update is swallowed, and any remaining
     * writes are skipped.
     */
    private void updateData(UIDeviceData bean){
        try {
            DataEntry entry = dataAccess.queryById(bean.getDbid());
            entry.setAttribute(DiscoveryDataAttribute.State.attr(), UIState.getUIState(bean));
            //the entry may have equipment children, whose state needs to be updated...
            List<DataEntry> equipmentChildren = dataAccess.getVirtualReferences(entry);
            for(DataEntry equipment: equipmentChildren){
                equipment.setAttribute(DiscoveryDataAttribute.State.attr(), UIState.getUIState(bean));
            }
        } 
        catch (CJException e) {
            //do nothing - can't update data for device (somehow)
        }
    }

    /**
     * Data entries are updated before the observers run, so an observer that reads the data layer
     * sees the new state.
     */
    private void fake_notifyObservers(UIDeviceData bean) {
        updateData(bean);
        for(Observer obs: observers)
            obs.changed(bean);
    }

    /**
     * Next dbid for created equipment; each upload that gets as far as addEquipment uses one.
     */
    int equipmentDbid = 3201;
    /**
     * After a sleep of ten scan delays, an interrupted sleep is ignored. The method then attaches
     * one equipment entry to the device's data entry, marks the bean CONFIRMED and counts a step.
     * On CJException the bean keeps its earlier state and no step is counted.
     */
    private void fake_upload(DeviceAddress address) {
        UIDeviceData bean = beansByAddress.get(address);
        if(bean != null){
            try {
                Thread.sleep(SCAN_DELAY * 10);
            } catch (InterruptedException e) {
            }

            try {
                DataEntry deviceEntry = dataAccess.queryById(bean.getDbid());
                deviceDbid++;
                dataAccess.addEquipment(deviceEntry, equipmentDbid++, "Test Equipment ");
                bean.setCoreState(UIDeviceData.CoreState.CONFIRMED);

                stepsCompleted++;
                fake_notifyObservers(bean);
            }
            catch(CJException cje){
                //nothing to do?
            }
        }
    }

    private void fake_scan(DeviceAddress address) {
        UIDeviceData bean = beansByAddress.get(address);
        if(bean != null){

            try {
                Thread.sleep(SCAN_DELAY);
            } catch (InterruptedException e) {
            }

            bean.setCoreState(fake_getScannedState());
            stepsCompleted++;
            fake_notifyObservers(bean);
        }
    }
    /**
     * Cycles scan results through CoreState constants from index 2 upward and wraps back to 2 at
     * the end, so the first two constants are never returned and the enum must have at least three
     * constants. With five constants, calls return indexes 2, 3, 4, 2, 3 and so on. fake_scan and
     * quickScan share the index.
     */
    int stateIndex = 1;
    private UIDeviceData.CoreState fake_getScannedState(){
        stateIndex++;
        if(stateIndex >= UIDeviceData.CoreState.values().length)
            stateIndex = 2; //skip the first two states
        return UIDeviceData.CoreState.values()[stateIndex];
    }

    /**
     * Keeps the bean map in step with the data layer: additions become NEW beans with
     * notification, and deletions drop the bean without notifying anyone. isChangeMine accepts
     * every change.
     */
    private class MockListener extends AbstractChangeWatcherGlobal {
            public boolean isChangeMine(Long aLong, CoreNode coreNode, List<NodeAttribute> list) {
                return true;
            }

            @Override
            public void nodeAdd(Long dbid) {
                try {
                    DataEntry entry = dataAccess.queryById(dbid);

                    addBean(entry, UIDeviceData.CoreState.NEW, true);
                }
                catch(CJException e){
                    //nothing to do?
                }
            }

            @Override
            public void nodeDelete(Object nodeKey, Long dbid) {
                removeBean(dbid);
            }
        }
}
