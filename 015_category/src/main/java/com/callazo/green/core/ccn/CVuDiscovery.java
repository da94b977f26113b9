package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnClientRequestProcessor;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The discovery of CCN devices a user runs through the controller appliance. A discovery runs
 * while the user's session holds its marker (the session value CVU_DISCOVERY).
 * <p>
 * It asks every address of its ranges through the CCN/IP connection for the device table (who
 * the device is), and describes each device that answers (a DiscoveredDevice): NEW when the
 * database has no equipment at the address, EXISTING when it has and the model numbers agree,
 * MISMATCH when they differ. The observer is told of each address tried, each device, each
 * address that did not answer and the progress; it may ask to pass over a bus or an element, or
 * to stop. With discoverTables the device's tables are listed to the observer the observer gives
 * for them. Work on CCN is a licensed feature (Feature.CcnProtocol): without it nothing is asked.
 */
public class CVuDiscovery implements CoreDiscoveryInterface {
    /** The session value that marks a running discovery. */
    public static final String SESSION_KEY = "CVU_DISCOVERY";
    /** How many tables of a device are listed at most. */
    private static final int MAX_TABLES = 255;

    private final List<AddressRange> ranges;
    private final Connection connection;
    private final UserSession session;
    private final Long geoDbid;
    private final boolean discoverTables;
    private volatile int totalScanned;
    private volatile int totalToScan;

    /**
     * @param geoDbid the location (of the geographic tree) new equipment goes to; null for the
     *                location each device names
     */
    public CVuDiscovery(List<AddressRange> ranges, Connection connection, UserSession session, Long geoDbid, boolean discoverTables) {
        this.ranges = ranges == null ? new ArrayList<AddressRange>() : new ArrayList<AddressRange>(ranges);
        this.connection = connection;
        this.session = session;
        this.geoDbid = geoDbid;
        this.discoverTables = discoverTables;
        this.totalToScan = AddressRange.getScanRangeDeviceCount(this.ranges);
    }

    public static boolean isDiscoveryInProgress(UserSession session) {
        return session != null && session.get(SESSION_KEY) != null;
    }

    public int getTotalScanned() {
        return totalScanned;
    }

    public int getTotalToScan() {
        return totalToScan;
    }

    private CcnClientRequestProcessor client() throws CcnDiscoveryException {
        if (!(connection instanceof CcnIPConnection))
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.NO_SERVICE_FOR_CCN_CONNECTION);
        return ((CcnIPConnection) connection).getRequestProcessor();
    }

    private static boolean skipped(DiscoveryObserver observer, int bus, int element) {
        if (observer.getEntireBus() == bus)
            return true;
        int[] address = observer.getDeviceAddress();
        return address != null && address.length == 2 && address[0] == bus && address[1] == element;
    }

    public void discover(DiscoveryObserver observer) throws DeviceTypeMismatchException, CJException {
        CcnException.checkLicensed();
        CcnClientRequestProcessor client = client();
        CcnDiscoveryHelper helper = new CcnDiscoveryHelper(client);
        totalScanned = 0;
        totalToScan = AddressRange.getScanRangeDeviceCount(ranges);
        if (session != null)
            session.put(SESSION_KEY, this);
        try {
            observer.start();
            scan:
            for (AddressRange range : ranges) {
                for (int bus = range.getStartBus(); bus <= range.getEndBus(); bus++) {
                    for (int element = range.getStartElement(); element <= range.getEndElement(); element++) {
                        if (observer.hasCancelled())
                            break scan;
                        CcnAddress address = new CcnAddress(bus, element);
                        if (skipped(observer, bus, element)) {
                            observer.skippedDevice(address);
                        } else {
                            observer.attempt(address);
                            try {
                                DiscoveredDevice device = describe(helper.readDeviceTable(bus, element));
                                observer.update(device);
                                if (discoverTables) {
                                    DiscoveryObserver tables = observer.startTableDiscovery(device);
                                    if (tables != null)
                                        listTables(helper, bus, element, tables);
                                }
                            } catch (CJException e) {
                                observer.failed(address, e.getMessage());
                            }
                        }
                        totalScanned++;
                        observer.reportProgress(totalToScan, totalScanned);
                    }
                }
            }
            if (observer.hasCancelled())
                observer.operationHasBeenCanceled();
            else
                observer.complete();
        } finally {
            if (session != null)
                session.remove(SESSION_KEY);
        }
    }

    /** Tells the observer of each table of the device. */
    private static void listTables(CcnDiscoveryHelper helper, int bus, int element, DiscoveryObserver observer) throws CJException {
        observer.start();
        List<CcnTable> tables = helper.getCcnServiceHelper().getTableList(bus, element, 0, MAX_TABLES);
        int done = 0;
        for (CcnTable table : tables) {
            if (observer.hasCancelled()) {
                observer.operationHasBeenCanceled();
                return;
            }
            observer.attempt(table.getName());
            observer.update(table.getName());
            observer.reportProgress(tables.size(), ++done);
        }
        observer.complete();
    }

    /** The device as the table tells it, compared with the database's equipment at its address. */
    private DiscoveredDevice describe(CcnDeviceTable table) throws CJException {
        DiscoveredDevice found = new DiscoveredDevice();
        found.setBus(table.getBus());
        found.setElement(table.getElement());
        found.setDeviceName(table.getDeviceName());
        found.setDefaultModel(table.getUniqueId());
        CoreEquipmentNode equipment = findEquipment(table.getBus(), table.getElement());
        if (equipment == null) {
            found.setEqDisplayNameInternal(table.getDeviceName());
            found.setModelInternal(table.getUniqueId());
            found.setGeoGqlLocInternal(newEquipmentLocation());
            found.setState(DiscoveredDevice.STATE_NEW);
            return found;
        }
        DiscoveredDevice bean = new BeanDelegate().collectEquipmentInfo(equipment, found);
        String model = bean.getModel();
        bean.setState(model.isEmpty() || model.equals(table.getUniqueId()) ? DiscoveredDevice.STATE_EXISTING : DiscoveredDevice.STATE_MISMATCH);
        return bean;
    }

    /** The path of the location new equipment goes to: the discovery's location, else the geographic tree. */
    private String newEquipmentLocation() {
        if (geoDbid != null && geoDbid > 0) {
            try {
                return CoreDataSession.getRootSession().getNode(geoDbid).getPath();
            } catch (CJException e) {
                // the location went away: the geographic tree
            }
        }
        return "/trees/geographic";
    }

    private static CoreEquipmentNode findEquipment(int bus, int element) throws CJException {
        for (CoreEquipmentNode equipment : CvuDiscoveryUtility.findAddressedEquipment(CoreDataSession.getRootSession())) {
            CcnAddress address = SetupTreeHelper.getAddress(equipment);
            if (address.getBus() == bus && address.getElement() == element)
                return equipment;
        }
        return null;
    }

    /**
     * Applies what the user changed: a device marked USAGE_DELETE leaves the setup tree; the
     * equipment of a known device takes the new name, model number and location; a new device
     * gets generic equipment at its location, made by the equipment builder. The observer is told
     * of each change applied.
     * @throws CJException when a change cannot be applied (CcnException when the builder does not run)
     */
    public void applyChanges(DiscoveredDevice device, DiscoveryObserver observer) throws CJException {
        CcnException.checkLicensed();
        CoreEquipmentNode equipment = findEquipment(device.getBus(), device.getElement());
        if (device.getUsage() == DiscoveredDevice.USAGE_DELETE) {
            if (equipment != null) {
                SetupTreeHelper.deleteDevice(equipment);
                observer.updateOnApplyChanges("Deleted", device);
            }
            device.clearChanges();
            return;
        }
        if (equipment == null) {
            CoreNode location = locationOf(device);
            CoreNode made = SetupTreeHelper.createGenericEquipment(location);
            if (made instanceof CoreEquipmentNode)
                SetupTreeHelper.assignToCcnDevice((CoreEquipmentNode) made, device.getBus(), device.getElement(), device.getEquDef());
            observer.updateOnApplyChanges("Created", device);
            device.clearChanges();
            return;
        }
        if (device.isChanged("geoGqlLoc") && equipment.getParent() != null
                && !device.getGeoGqlLoc().equals(equipment.getParent().getPath()))
            equipment.setParent(locationOf(device));
        if (device.isChanged("eqDisplayName"))
            equipment.setDisplayName(device.getEqDisplayName());
        if (device.isChanged("model"))
            equipment.setAttribute(CoreNodeConstants.MODEL_NUMBER, device.getModel());
        device.setEquipmentDbid(equipment.getDbidObject());
        if (device.getState() == DiscoveredDevice.STATE_MISMATCH && device.getModel().equals(device.getDefaultModel()))
            device.setState(DiscoveredDevice.STATE_EXISTING);
        observer.updateOnApplyChanges("Changed", device);
        device.clearChanges();
    }

    private static CoreNode locationOf(DiscoveredDevice device) throws CJException {
        try {
            return CoreDataSession.getRootSession().getRoot().evalToNode(device.getGeoGqlLoc());
        } catch (CoreExpressionException e) {
            throw new CcnException("No location " + device.getGeoGqlLoc() + " for the equipment of " + device.addressToString());
        }
    }
}
