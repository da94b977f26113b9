/*
 * Simulates CCN device discovery over a fixed static table of mock devices, so that the web front
 * end can be exercised without real hardware. The discover method walks the table in array order
 * on the calling thread and keeps only devices inside the configured address ranges. For each
 * device it waits a fixed delay and then reports progress and a result, a failure or an exception
 * to the observer. From another thread, skipBus and skipElement add entries to copy-on-write skip
 * lists and interrupt the recorded discovery thread to cut the wait short. Both rely on
 * discoveryThread, which only discover sets. The table is static, so changes made by applyChanges
 * and discover are seen by every instance.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.core.ccn.AddressRange;
import com.callazo.green.core.ccn.CoreDiscoveryInterface;
import com.callazo.green.core.ccn.DeviceTypeMismatchException;
import com.callazo.green.core.ccn.DiscoveredDevice;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 *  Hard coded list of devices, So that we can test the java script...
 */
public class MockCoreDiscovery implements CoreDiscoveryInterface {
    /*
     *  set to 7 seconds for testing
    */
    int delay = 7000;
    /**
     * Set at the start of discover to the thread that runs it, so that skip calls made from
     * another thread can interrupt its sleep.
     */
    Thread discoveryThread;
    /**
     * Advanced once for each in-range device, whether it was attempted, skipped or interrupted. It
     * is never reset, so a second discover on the same instance keeps counting from the previous
     * total.
     */
    int totalScanned = 0;
    /**
     * Comes from the address ranges rather than from the table, so it can differ from the number
     * of mock devices that actually fall in range.
     */
    int totalToScan = 0;
    /**
     * Shared by all instances and used only to pick a replacement model from randomModels.
     */
    static Random rand = new Random();
    /**
     * Each successfully reported device gets one of these values as its model, in place of the
     * model given in the table.
     */
    private static String[] randomModels = { "-*-*-*-", "##__##_", "**!!**!", "#$!@#$!", "~^~^~^~",
                                             "$%$%$%$", "<><><><", "//__//_", "~~~~~~~" };


    /**
     * Extends DiscoveredDevice with the fields that drive the simulation: an error state that
     * picks how discover reports the device, an initial state that findAssigned uses, and the
     * state that discover applies on a successful report.
     */
    private static class MockDiscoveredDevice extends DiscoveredDevice {
        /**
         * discover checks these error codes in a fixed order: a type mismatch throws, a not-found
         * entry is reported through failed, and any other value is reported as an update.
         */
        public static int noError = 0;
        public static int deviceTypeMismatchError = 1;
        public static int notFoundInField = 2; 
        private int errorState = noError;
        /**
         * The table uses only 5 and 0 here, and findAssigned selects the entries with 5.
         */
        private short initialState;
        /**
         * The table uses the values 0 to 4. In UICcnDiscoveryState.mapUIState these map to NEW,
         * EXISTING, UNPLUGGED or NO_COMM, MISMATCH and EQ_DEF_MISMATCH.
         */
        private short discoveredDeviceState;
        public MockDiscoveredDevice() {
        }
        public void setErrorState(int errorState) {
            this.errorState = errorState;
        }
        public int getErrorState() {
            return errorState;
        }
        public short getDiscoveredDeviceState() {
            return this.discoveredDeviceState;
        }
        /**
         * Whatever the parameter name suggests, the argument is stored as the discovered state,
         * not as the initial state.
         */
        public void setDiscoveredDeviceState( short initialState) {
            this.discoveredDeviceState = initialState;
        }
        public short getInitialState() {
            return this.initialState;
        }
        public void setInitialState( short initialState) {
            this.initialState = initialState;
        }

    }

    /**
     * Built at class load, so every lookup made by createDiscoveredDevice runs against the root
     * data session at that moment. The final Long of each entry is a small index, from 0 to 35,
     * that getRealDbibIfPossible tries to resolve to a real node.
     */
    private static MockDiscoveredDevice[] mockDevices = new MockDiscoveredDevice[] {
            createDiscoveredDevice( (short) 5, (short) 1, "77", "1", "F AIRTERM(77,1)", "D 35--2", "/geo/floor4", "PIU 1-4", 
                    MockDiscoveredDevice.noError, new Long(0) ),
            createDiscoveredDevice( (short) 5, (short) 4, "77", "2", "! AIRTERM(77,2)", "W 35--2", "/geo/floor3", "PIU 1-4", 
                    MockDiscoveredDevice.noError, new Long(1) ),
            createDiscoveredDevice( (short) 5, (short) 3, "77", "3", "G AIRTERM(77,3)", "R 35--2", "/geo/floor4", "PIU 1-4", 
                    MockDiscoveredDevice.noError, new Long(2) ),
            createDiscoveredDevice( (short) 5, (short) 1, "77", "10", "V AIRTERM(77,10)", "V 35--2", "/geo/floor3", "PIU 1-4", 
                    MockDiscoveredDevice.noError, new Long(3) ),
            createDiscoveredDevice( (short) 5, (short) 1, "77", "9", "F AIRTERM(77,9)", "V 35--2", "/geo/floor5", "PIU 1-4", 
                    MockDiscoveredDevice.noError, new Long(4) ),
            createDiscoveredDevice( (short) 5, (short) 1, "77", "8", "F AIRTERM(77,8)", "V 35--2", "/geo/floor5", "PIU 1-4", 
                    MockDiscoveredDevice.noError, new Long(5) ),
            createDiscoveredDevice( (short) 5, (short) 2, "77", "7", "Q AIRTERM(77,7)", "F 35--2", "/geo/floor2", "PIU 1-4", 
                    MockDiscoveredDevice.noError, new Long(6) ),
            createDiscoveredDevice( (short) 5, (short) 1, "77", "6", "V AIRTERM(77,6)", "2 35--2", "/geo/floor5", "PIU 1-4", 
                    MockDiscoveredDevice.noError, new Long(7) ),
            createDiscoveredDevice( (short) 5, (short) 1, "77", "5", "H AIRTERM(77,5)", "Z 35--2", "/geo/floor1", "PIU 1-4", 
                    MockDiscoveredDevice.noError, new Long(8) ),
            createDiscoveredDevice( (short) 5, (short) 2, "77", "4", "A AIRTERM(77,4)", "H 35--2", "/geo/floor4", "PIU 1-4", 
                    MockDiscoveredDevice.noError, new Long(9) ),
            
            createDiscoveredDevice( (short) 5, (short) 4, "77", "31", "I AIRTERM(77,31)", "@ 35--2", "/geo/floor5", "PIU 1-4", 
                    MockDiscoveredDevice.noError, new Long(10) ),
            createDiscoveredDevice( (short) 5, (short) 3, "144", "32", "O CHILLER(144,32)", "B 35--4", "/geo/floor1", "PIU 1-4", 
                    MockDiscoveredDevice.noError, new Long(11) ),
            
            createDiscoveredDevice( (short) 0, (short) 0, "144", "33", "P CHILLER(144,33)", "E 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(12) ),
            createDiscoveredDevice( (short) 0, (short) 0, "144", "34", "Q CHILLER(144,34)", "F 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(13) ),
            createDiscoveredDevice( (short) 0, (short) 0, "144", "35", "H CHILLER(144,35)", "V 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(14) ),
            createDiscoveredDevice( (short) 0, (short) 0, "144", "36", "D CHILLER(144,36)", "N 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(15) ),
            createDiscoveredDevice( (short) 0, (short) 0, "144", "37", "K CHILLER(144,37)", "T 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(16) ),
            createDiscoveredDevice( (short) 0, (short) 0, "144", "38", "T CHILLER(144,38)", "M 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(17) ),
            createDiscoveredDevice( (short) 0, (short) 0, "144", "39", "I CHILLER(144,39)", "O 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(18) ),
            createDiscoveredDevice( (short) 0, (short) 0, "144", "40", "Q CHILLER(144,40)", "5 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(19) ),
            createDiscoveredDevice( (short) 0, (short) 0, "144", "71", "N CHILLER(144,71)", "H 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(20) ),
            createDiscoveredDevice( (short) 0, (short) 0, "144", "72", "Q CHILLER(144,72)", "$ 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(21) ),
            createDiscoveredDevice( (short) 0, (short) 0, "144", "73", "M CHILLER(144,73)", "B 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(22) ),
            createDiscoveredDevice( (short) 0, (short) 0, "144", "74", "B CHILLER(144,74)", "K 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(23) ),
            createDiscoveredDevice( (short) 0, (short) 0, "144", "75", "Q CHILLER(144,75)", "a 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(24) ),
            createDiscoveredDevice( (short) 0, (short) 0, "144", "76", "F CHILLER(144,76)", "g 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.notFoundInField, new Long(25) ),
            createDiscoveredDevice( (short) 0, (short) 0, "144", "77", "B DB/FIELD ERROR", "a 35--5", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.deviceTypeMismatchError, new Long(26) ),
            
            createDiscoveredDevice( (short) 5, (short) 1, "145", "32", "N CHILLER(145,32)", "J 35--4", "/geo/floor5", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(27) ),
            createDiscoveredDevice( (short) 0, (short) 0, "145", "33", "Q CHILLER(145,33)", "m 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(28) ),
            createDiscoveredDevice( (short) 0, (short) 0, "145", "34", "U CHILLER(145,34)", "B 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(29) ),
            createDiscoveredDevice( (short) 0, (short) 0, "145", "35", "A CHILLER(145,35)", "V 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(30) ),
            createDiscoveredDevice( (short) 0, (short) 0, "145", "36", "N CHILLER(145,36)", "X 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(31) ),
            createDiscoveredDevice( (short) 0, (short) 0, "145", "37", "Q CHILLER(145,37)", "Y 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(32) ),
            createDiscoveredDevice( (short) 0, (short) 0, "145", "38", "M CHILLER(145,38)", "j 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(33) ),
            createDiscoveredDevice( (short) 0, (short) 0, "145", "39", "T CHILLER(145,39)", "e 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(34) ),
            createDiscoveredDevice( (short) 0, (short) 0, "145", "40", "Q CHILLER(145,40)", "a 35--4", "<unassigned>", "CHI 1.5", 
                    MockDiscoveredDevice.noError, new Long(35) ),
    };

    /**
     * Builds a reference name from the index and returns the dbid of the matching node, or the
     * index unchanged if no such node exists. For example, index 0 gives "#copy_of_ccn2" and index
     * 2 gives "#copy3_of_ccn2".
     */
    private static Long getRealDbibIfPossible( Long dbid ) {
        String equRefName = "#copy" + ( dbid == 0 ? "" : (dbid+1) + "") + "_of_ccn2";
        Long retDbid = dbid;
        try {
            CoreNode equNode = CoreDataSession.getRootSession().getNode(equRefName);
            retDbid = equNode.getDbid();
        } catch (CoreNotFoundException e) {
            /* not using the reference in the database */ 
        }
        return retDbid;
    }
    
    /**
     * Bus and address are parsed as decimal integers. The model is stored both as the model and as
     * the internal model. Every device gets the same dbid, 1522.
     */
    private static MockDiscoveredDevice createDiscoveredDevice( 
            short initialDeviceState, short discoveredDeviceState, 
            String bus, String address, String deviceName, String model, String geoLoc, String equDef, 
            int errorState, Long equDbid ) {
        MockDiscoveredDevice retVal = new MockDiscoveredDevice();
        retVal.setBus( Integer.parseInt(bus));
        retVal.setElement(Integer.parseInt(address));
        retVal.setModel(model);
        retVal.setModelInternal(model);
        retVal.setGeoGqlLoc(geoLoc );
        retVal.setDeviceName( deviceName );
        retVal.setEquDef( equDef );
        retVal.setErrorState( errorState );
        retVal.setDefaultModel( "newModel" );
        retVal.setInitialState(initialDeviceState);
        retVal.setDiscoveredDeviceState( discoveredDeviceState );
        retVal.setDbid( new Long(1522));
        retVal.setEquipmentDbid( getRealDbibIfPossible( equDbid ));
        // The unresolved indexes are 0 to 35, so only a dbid resolved to a value above 1000 takes
        // this path. In that case the node's parent path and display name replace the location and
        // name given in the table.
        if (retVal.getEquipmentDbid() > 1000) {
            try {
                CoreNode eqNode = CoreDataSession.getRootSession().getNode( retVal.getEquipmentDbid().longValue());
                retVal.setGeoGqlLoc(eqNode.getParent().getDisplayPath());
                retVal.setDeviceName(  eqNode.getDisplayName() );
            } catch (CoreNotFoundException e) {
                /* The real node no longer exist, so use the old data */
            }
        }
        return retVal;
        
    }

    /**
     * Only the address ranges are kept from the constructor arguments. discover reads them once
     * for the total and again for every device.
     */
    private List<AddressRange> scanRangeList = null;
    public MockCoreDiscovery(List<AddressRange> addressesToDiscover, Connection ipGateway, UserSession userSession) {
        this.scanRangeList = addressesToDiscover;
        
    }
 
    @Override
    public void discover(DiscoveryObserver consumer) throws DeviceTypeMismatchException, CJException {
        
        // Counts the addresses covered by the ranges, not the mock devices that fall inside them.
        totalToScan = AddressRange.getScanRangeDeviceCount(this.scanRangeList);
        discoveryThread = Thread.currentThread();
        
        // start is sent before any attempt or progress report, so the observer sees it first.
        consumer.start();
        for ( int i = 0; i < mockDevices.length; i++) {
            MockDiscoveredDevice device = mockDevices[i];
            boolean currentDiscovered = false;
            // See if we will scan this bus, element address at this time
            for (AddressRange range : this.scanRangeList) {
                // Bounds are inclusive on both bus and element. For example, a range covering bus
                // 144 and elements 30 to 40 includes 144,33 but not 144,71. A device inside
                // several overlapping ranges is still handled only once.
                if ((device.getBus() >= range.getStartBus() && device.getBus() <= range.getEndBus())
                        && (device.getElement()>= range.getStartElement() && device.getElement() <= range.getEndElement())) {
                    currentDiscovered = true;
                }
            }
            if ( currentDiscovered ) {
                try {
                    // Clear any interrupt left over from a skip aimed at a device already done
                    Thread.interrupted();
                    // A skip registered before this device is reached means no attempt and no
                    // delay. Skipped devices also skip the cancel check below.
                    if ( shouldSkipBus(device.getBus()) || shouldSkipElement(device.getBus(), device.getElement())) {
                        // skipped address: count it without any delay
                        totalScanned++;
                        consumer.reportProgress(totalScanned, totalToScan);
                    } else {
                        // The attempt is reported as "bus,element", for example "144,33".
                        consumer.attempt(device.getBus() + "," + device.getElement());
                        try {
                            // Simulate the time a real discovery attempt takes
                            Thread.sleep(delay);
                            totalScanned++;
                            consumer.reportProgress(totalScanned, totalToScan);
                        } catch ( InterruptedException e ) {
                            // The interrupt comes from skipBus or skipElement. If the skip covers
                            // this device, it is counted and no result is reported. Any other
                            // interrupt falls through to reporting, and the counter is
                            // advanced for this device.
                            if (shouldSkipBus( device.getBus()) || shouldSkipElement(device.getBus(), device.getElement())) {
                                totalScanned++;
                                consumer.reportProgress( totalScanned, totalToScan);
                                // Moves on to the next device without reporting a result and
                                // without checking for cancellation.
                                continue;
                            }
                            // Otherwise, just continue success reporting
                            totalScanned++;
                            consumer.reportProgress(totalScanned, totalToScan);
                        }
    
                        // now report the result
                        if ( device.getErrorState() == MockDiscoveredDevice.deviceTypeMismatchError ) {
                            // For the table entry 144,77 this ends discover after its progress has
                            // already been counted. Neither complete nor operationHasBeenCanceled
                            // is sent.
                            throw new DeviceTypeMismatchException(9002, device.getBus() + "," + device.getElement() );
                        }
                        if ( device.errorState == MockDiscoveredDevice.notFoundInField ) {
                            consumer.failed( new CcnAddress( device.getBus(), device.getElement()), "message not needed");
                        } else {
                            // The table is static, so the random model and the new state stay on
                            // the shared entry after this call.
                            device.setModel(randomModels[rand.nextInt(randomModels.length)]);
                            device.setState( device.getDiscoveredDeviceState() );
                            consumer.update(device);
                        }
                        // Stop scanning once the user has cancelled
                        if ( consumer.hasCancelled()) {
                            // Cancellation is noticed only after a device has been attempted and
                            // reported. A long run of skipped devices does not check it.
                            break;
                        }
                    }
                } catch ( CJException e ) {
                    throw e;
                }
            }
        }
        // Report the scan as fully done
        consumer.reportProgress(totalToScan, totalToScan );
        // Progress has just been forced to totalToScan of totalToScan, so the observer sees a full
        // count on both the cancel path and the completion path.
        if ( consumer.hasCancelled()) {
            consumer.operationHasBeenCanceled();
        } else {
            consumer.complete();
        }
    }

    /**
     * Returns the table entries whose initial state is 5, which is 13 entries in the table as
     * built. Each returned entry first has its state reset to 5, overwriting any state set by an
     * earlier discover.
     */
    public List findAssigned() {
        List assignedDevices = new ArrayList();
        for ( int i = 0; i < mockDevices.length; i++) {
            if ( mockDevices[i].getInitialState() == 5 ) {
                mockDevices[i].setState( mockDevices[i].getInitialState());
                assignedDevices.add( mockDevices[i]);
            }
        }
        return assignedDevices;
    }
    /**
     * Replaces the first table entry with the same bus and element. The cast means the changed
     * item must be a MockDiscoveredDevice, or a ClassCastException is thrown. If nothing matches,
     * the table is left as it is.
     */
    @Override
    public void applyChanges( DiscoveredDevice changedDataitem, DiscoveryObserver observer) {
        for ( int i = 0; i < mockDevices.length; i++ ) {
            if ( mockDevices[i].getBus() == changedDataitem.getBus() &&
                 mockDevices[i].getElement() == changedDataitem.getElement() ) {
                mockDevices[i] = (MockDiscoveredDevice)changedDataitem;
                break;
            }
        }
    }
    /**
     * A bus and element pair. Bus skips store element 0, and shouldSkipBus ignores the element.
     */
    private static class Address {
        int bus;
        int element;
        Address( int bus, int element) {
            this.bus = bus;
            this.element = element;
        }
    }
    /**
     * Copy-on-write lists let skip calls add entries from another thread while discover iterates
     * over them. Nothing ever removes entries, so a skip lasts for later discover calls on the
     * same instance.
     */
    private List<Address> busesToSkip = new CopyOnWriteArrayList<Address>();
    private List<Address> elementsToSkip = new CopyOnWriteArrayList<Address>(); 
    /**
     * Matches on the bus alone, so a bus skip covers every element on that bus.
     */
    private boolean shouldSkipBus( int bus ) {
        for (Address address : busesToSkip ) {
            if ( address.bus == bus ) {
                return true;
            }
        }
        return false;
    }
    private boolean shouldSkipElement( int bus, int element ) {
        for (Address address : elementsToSkip ) {
            if ( address.bus == bus && address.element == element) {
                return true;
            }
        }
        return false;
    }
    /**
     * The entry is added before the interrupt, so that the catch in discover finds it when the
     * sleep is cut short. If discover is not sleeping at that moment, the interrupt flag is
     * cleared when discover reaches the next in-range device, and the skip is then caught by the
     * check made before the attempt.
     */
    public void skipBus(int busNumber) {
        busesToSkip.add( new Address( busNumber, 0 ) );
        discoveryThread.interrupt();
    }
    /**
     * Follows the same add-then-interrupt order as skipBus, but matches only the exact bus and
     * element pair.
     */
    public void skipElement( int busNumber, int elementNumber ) {
        elementsToSkip.add( new Address( busNumber, elementNumber ) );
        discoveryThread.interrupt();
    }
    /**
     * Gives the total set by the most recent discover call, or 0 before the first one.
     */
    @Override
    public int getTotalToScan() {
        return totalToScan;
    }

    /**
     * Gives the running count from discover. It keeps growing across calls on the same instance.
     */
    @Override
    public int getTotalScanned() {
        return totalScanned;
    }


}
