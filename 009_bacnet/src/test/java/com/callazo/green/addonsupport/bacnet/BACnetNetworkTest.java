package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.discovery.DeviceDiscoverer;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.impl.ObjectPropertyPair;
import com.callazo.green.addonsupport.bacnet.impl.result.BaseResult;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;
import com.callazo.green.addonsupport.bacnet.privatetransfer.PrivateTransferHandler;
import com.callazo.green.addonsupport.bacnet.privatetransfer.RemoteDiscoveryResponse;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.serviceframework.Service;
import com.callazo.stubs.bacnetdevice.BACnetDeviceStandIn;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Discovery, reads and writes of a BACnet/IP device (a stand-in on loopback) through the add-on
 * API, the way an add-on reaches it: BACnet, the connection, its access.
 */
class BACnetNetworkTest {
    private static final BACnetObjectIdentifier AI1 = new BACnetObjectIdentifier(ObjectType.ANALOG_INPUT, 1);
    private static final BACnetObjectIdentifier AV2 = new BACnetObjectIdentifier(ObjectType.ANALOG_VALUE, 2);
    private static final BACnetObjectIdentifier BV3 = new BACnetObjectIdentifier(ObjectType.BINARY_VALUE, 3);
    /**
     * Typed property definitions pair a BACnet type with a property identifier, and the typed
     * reads and writes below decode the device's answers through them.
     */
    private static final PropertyDefinition<BACnetReal> PV = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.presentValue);
    private static final PropertyDefinition<BACnetString> NAME = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.objectName);
    private static final PropertyDefinition<BACnetString> DESC = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.description);
    private static final PropertyDefinition<BACnetObjectIdentifier> OID = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.objectIdentifier, BACnetPropertyIdentifiers.objectIdentifier);
    private static final PropertyDefinition<BACnetStatusFlags> FLAGS = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.statusFlags, BACnetPropertyIdentifiers.statusFlags);

    /**
     * Built once in the BeforeAll method and shared by every test in the class.
     */
    private static BACnetDeviceStandIn device;
    private static BACnetIPConnection connection;
    private static BACnetAccess access;

    @BeforeAll
    static void startDeviceAndConnection() throws Exception {
        // Port 0 lets the system pick a free port, read back later with getPort; 1234 is the
        // instance every lookup in this class expects, and the name is what the lookup by name
        // uses.
        device = new BACnetDeviceStandIn(1234, "Stand-in AHU", 24, new InetSocketAddress("127.0.0.1", 0));
        device.addObject(AI1.getObjectId(), "Zone Temp");
        device.setProperty(AI1.getObjectId(), 85, BACnetDeviceStandIn.encoded(b -> b.encodeReal(-1, 21.5f)));
        device.setProperty(AI1.getObjectId(), 111, BACnetDeviceStandIn.encoded(b -> b.encodeBitString(-1, new boolean[]{false, false, false, true})));
        // Making AI1's property 85 read-only turns every write of AI1's present value into a
        // device error, which both write tests depend on.
        device.setReadOnly(AI1.getObjectId(), 85);
        device.addObject(AV2.getObjectId(), "Setpoint");
        device.setProperty(AV2.getObjectId(), 85, BACnetDeviceStandIn.encoded(b -> b.encodeReal(-1, 20f)));
        device.addObject(BV3.getObjectId(), "Fan");
        // BV3 starts at 0, the value the multi-write test expects to find unchanged afterwards.
        device.setProperty(BV3.getObjectId(), 85, BACnetDeviceStandIn.encoded(b -> b.encodeReal(-1, 0f)));
        // Network 5 is what the network discoverer and lookupRouterAddress(5) must report.
        device.addRoutedNetwork(5);
        device.start();

        // the settings point the connection at this machine: its own socket and the device as
        // broadcast address
        connection = new BACnetIPConnection("Loopback BACnet/IP", "loopback-bacnet", 1, 77, 24,
                new InetSocketAddress("127.0.0.1", 0), new InetSocketAddress("127.0.0.1", device.getPort()));
        // Two tries of one second each; the default device lookup timeout is retries times request
        // timeout, so here two seconds, the value a later test restores.
        connection.getProtocol().setClientRetries(2);
        connection.getProtocol().setConfirmedRequestTimeout(1000);
        connection.connect();
        // Registered only after connecting, and before the lookup below, which finds the
        // connection by its key "loopback-bacnet".
        ConnectionManager.addConnection(connection);
        access = new com.callazo.green.addonsupport.bacnet.impl.BACnetImpl().lookup("loopback-bacnet").getAccess();
    }

    @AfterAll
    static void stop() {
        // Tears down in reverse order of the setup: unregister, disconnect, then stop the device.
        ConnectionManager.removeConnection(connection);
        connection.disconnect();
        device.stop();
    }

    private static BACnetDevice theDevice() throws Exception {
        // Each call resolves the device afresh through the access; the five-second wait is longer
        // than the two-second lookup timeout.
        return access.lookupDevice(1234).get(5, TimeUnit.SECONDS);
    }

    @Test
    void findsTheDeviceAndReadsItsProperties() throws Exception {
        BACnetDevice dev = theDevice();
        assertEquals(1234, dev.getDeviceIdentifier().getInstance());
        assertEquals(MACAddressFactory.createIPv4Address((byte) 127, (byte) 0, (byte) 0, (byte) 1, device.getPort()), dev.getMACAddress());
        assertEquals(new BACnetReal(21.5f), dev.readProperty(AI1, PV).get(5, TimeUnit.SECONDS));

        ReadPropertiesResult r = dev.readProperties(AI1, PV, FLAGS, DESC, NAME).get(5, TimeUnit.SECONDS);
        assertEquals(new BACnetStatusFlags(false, false, false, true), r.getValue(AI1, FLAGS));
        assertEquals(new BACnetString("Zone Temp"), r.getValue(AI1, NAME));
        assertNull(r.getOptionalValue(AI1, DESC));
        assertThrows(MissingPropertyException.class, () -> dev.readProperty(AI1, DESC).get(5, TimeUnit.SECONDS));
    }

    @Test
    void writesAndTheDevicesRefusals() throws Exception {
        BACnetDevice dev = theDevice();
        // check returns the value written at priority 8, and the read-back confirms the device
        // stored 55.
        assertEquals(new BACnetReal(55f), dev.writeCommandableProperty(AV2, PV, new BACnetReal(55f), 8).check(5, TimeUnit.SECONDS));
        assertEquals(new BACnetReal(55f), dev.readProperty(AV2, PV).get(5, TimeUnit.SECONDS));
        // Priority 17 throws from the call itself, not from a later check.
        assertThrows(IllegalArgumentException.class, () -> dev.writeCommandableProperty(AV2, PV, new BACnetReal(1f), 17));

        // the device's error reaches the caller as it is
        BACnetErrorException refused = assertThrows(BACnetErrorException.class, () -> dev.writeProperty(AI1, PV, new BACnetReal(1f)).check(5, TimeUnit.SECONDS));
        assertSame(BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, refused.getErrorCode());
    }

    @Test
    void aRefusedWriteOfSeveralLeavesTheRestUnwritten() throws Exception {
        BACnetDevice dev = theDevice();
        // The spec lists AV2, AI1 and BV3 in that order; AV2 is written, AI1 is refused as
        // read-only, and BV3 is left unwritten.
        PropertiesSpecFactory f = new PropertiesSpecFactory();
        f.forObject(AV2).property(PV);
        f.forObject(AI1).property(PV);
        f.forObject(BV3).property(PV);
        PropertiesSpec spec = f.create();
        // Values are keyed by ObjectPropertyPair to match the spec entries; no second set of
        // values is supplied, only an empty map.
        Map<Object, BACnetAny> values = new HashMap<>();
        values.put(new ObjectPropertyPair(AV2, PV), new BACnetReal(18f));
        values.put(new ObjectPropertyPair(AI1, PV), new BACnetReal(30f));
        values.put(new ObjectPropertyPair(BV3, PV), new BACnetReal(1f));
        PropertiesValues pv = new PropertiesSpecFactoryInstantiateImpl().createValues(values, new HashMap<>());

        WritePropertiesResult r = dev.writeProperties(spec, pv).check(5, TimeUnit.SECONDS);
        assertEquals(AI1, r.getWriteErrorObject());
        assertEquals(new BACnetReal(18f), r.check(AV2, PV));
        // AI1 fails because of the device's refusal; BV3 also fails but with no cause, since it
        // was never written, as the read-back of 0 below shows.
        assertThrows(BACnetException.class, () -> r.check(AI1, PV));
        BACnetException earlier = assertThrows(BACnetException.class, () -> r.check(BV3, PV));
        assertNull(earlier.getCause());
        // The remaining spec starts at the failed object and keeps the unwritten one, in spec
        // order, so a caller can retry from AI1 onward.
        assertEquals(Arrays.asList(AI1, BV3), List.copyOf(r.getRemainingPropertiesSpec().getObjects()));
        assertEquals(new BACnetReal(18f), dev.readProperty(AV2, PV).get(5, TimeUnit.SECONDS));
        assertEquals(new BACnetReal(0f), dev.readProperty(BV3, PV).get(5, TimeUnit.SECONDS));
    }

    @Test
    void discoversDevicesNetworksAndNames() throws Exception {
        // Each search listens for 700 ms; the only device heard is 1234 and the only routed
        // network is 5.
        List<BACnetDevice> found = access.createDeviceDiscoverer().search(1, 700, TimeUnit.MILLISECONDS);
        assertEquals(List.of(1234), found.stream().map(d -> d.getDeviceIdentifier().getInstance()).toList());
        assertEquals(List.of(5), access.createNetworkDiscoverer().search(700, TimeUnit.MILLISECONDS));

        // Lookups by name and by network 1 plus MAC address must reach the same instance, and
        // lookupObject finds AI1 by the name addObject gave it.
        BACnetDevice byName = access.lookupDevice("Stand-in AHU").get(5, TimeUnit.SECONDS);
        assertEquals(1234, byName.getDeviceIdentifier().getInstance());
        MACAddress mac = MACAddressFactory.createIPv4Address((byte) 127, (byte) 0, (byte) 0, (byte) 1, device.getPort());
        BACnetDevice byMac = access.lookupDevice(1, mac).get(5, TimeUnit.SECONDS);
        assertEquals(1234, byMac.getDeviceIdentifier().getInstance());
        assertEquals(AI1, byMac.lookupObject("Zone Temp").get(5, TimeUnit.SECONDS));
    }

    @Test
    void aRangedDiscoveryReportsOnlyTheDevicesInItsRange() throws Exception {
        // Collects whatever the first, ranged discoverer reports; it must stay empty because 1234
        // lies outside its range of 1 to 10.
        List<BACnetDevice> outOfRange = new CopyOnWriteArrayList<>();
        DeviceDiscoverer ranged = access.createDeviceDiscoverer();
        ranged.start(1, 1, 10, outOfRange::add);
        try {
            // the device answers this other search's Who-Is while the first one still listens
            List<BACnetDevice> found = access.createDeviceDiscoverer().search(1, 1000, 2000, 700, TimeUnit.MILLISECONDS);
            assertEquals(List.of(1234), found.stream().map(d -> d.getDeviceIdentifier().getInstance()).toList());
        } finally {
            // Stopped in finally so a failed assertion doesn't leave it listening while later
            // tests run.
            ranged.stop();
        }
        assertEquals(List.of(), outOfRange);
    }

    @Test
    void aLookupTimeoutUnderOneSecondStillWaitsForTheAnswer() throws Exception {
        // Clearing both binding tables forces the router and device lookups below onto the network
        // instead of reusing what earlier tests learnt.
        connection.getProtocol().getDevice().getAddressBindingTable().resetNetworkBindings();
        connection.getProtocol().getDevice().getAddressBindingTable().resetAddressBindings();
        // A Context built directly on the connection's client service with local network 1, apart
        // from the access's own.
        Context context = new Context(new BACnetEnvironment() {
            public Service getClientService() {
                return connection.getClientService();
            }

            public int getLocalNetworkNumber() {
                return 1;
            }
        });
        // With the auto-fail set to half a second, the router lookup for network 5 must still
        // deliver an address on network 5.
        context.setAutoFailTimeout(500, TimeUnit.MILLISECONDS);
        assertEquals(5, context.lookupRouterAddress(5).get(5, TimeUnit.SECONDS).getNetwork());

        // Lowered to 500 ms for this lookup and restored in finally to two seconds, the value the
        // setup's two one-second tries give.
        access.getConfiguration().setLookupDeviceTimeout(500, TimeUnit.MILLISECONDS);
        try {
            assertEquals(1234, access.lookupDevice(1234).get(5, TimeUnit.SECONDS).getDeviceIdentifier().getInstance());
        } finally {
            access.getConfiguration().setLookupDeviceTimeout(2, TimeUnit.SECONDS);
        }
    }

    @Test
    void anArrayTooLongForOneAnswerIsReadElementByElement() throws Exception {
        BACnetDevice dev = theDevice();
        // A 30-octet maximum is too small for the object list in one answer, so
        // readObjectIdentifiers must fetch it element by element; filtering by type keeps AI1 and
        // AV2, in that order.
        device.setMaxApdu(30);
        try {
            List<BACnetObjectIdentifier> ids = dev.readObjectIdentifiers(ObjectType.ANALOG_INPUT, ObjectType.ANALOG_VALUE).get(5, TimeUnit.SECONDS);
            assertEquals(List.of(AI1, AV2), ids);
        } finally {
            // Restored in finally so a failure here doesn't leave the device answering in tiny
            // pieces for other tests.
            device.setMaxApdu(1476);
        }
        // Unfiltered, four identifiers come back, one more than the three objects added in setup.
        assertEquals(4, dev.readObjectIdentifiers().get(5, TimeUnit.SECONDS).size());
    }

    @Test
    void airflowDiscoveryByPrivateTransfer() throws Exception {
        BACnetDevice dev = theDevice();
        // An ALC access on the same client service and network 1 already knows the device, equal
        // to the one the add-on access resolved.
        ALCAccess alc = new BacnetConfig().alcAccess(connection.getClientService(), 1);
        assertEquals(dev, alc.findKnownDevice(dev.getDeviceIdentifier().getObjectId()));
        PrivateTransferHandler pt = alc.getPrivateTransferHandler();
        // Airflow discovery limited to analog values answers with AV2 alone.
        assertEquals(List.of(AV2), pt.sendAirflowDiscovery(dev, ObjectType.ANALOG_VALUE));

        BACnetObjectIdentifier asObject = new BACnetObjectIdentifier(ObjectType.ANALOG_OUTPUT, 9);
        // The answer echoes the air-source object and airflow device that were passed in, and
        // lists BV3.
        RemoteDiscoveryResponse r = pt.sendRemoteAirflowDiscovery(new BACnetObjectIdentifier(ObjectType.DEVICE, 99), asObject,
                dev.getDeviceIdentifier(), new BACnetObjectIdentifier(ObjectType.BINARY_VALUE, 0), true);
        assertEquals(asObject, r.getAirSourceObject());
        assertEquals(dev.getDeviceIdentifier(), r.getAirflowDevice());
        assertEquals(List.of(BV3), r.getObjects());

        // a device may send its answer on its own (service 12)
        BaseResult<RemoteDiscoveryResponse> heard = new BaseResult<>();
        pt.registerRemoteAirflowDiscoveryHandler(heard::set);
        // Eighteen bytes: two single octets, then four ints in ByteBuffer's default big-endian
        // order: 99, the air-source object id, the device's object id and BV3's object id.
        byte[] block = ByteBuffer.allocate(18).put((byte) 1).put((byte) 0).putInt(99).putInt(asObject.getObjectId())
                .putInt(dev.getDeviceIdentifier().getObjectId()).putInt(BV3.getObjectId()).array();
        device.sendPrivateTransfer12(new InetSocketAddress("127.0.0.1", connection.getProtocol().getNetLayer().getLocalPort()),
                BACnetDeviceStandIn.encoded(b -> b.encodeOctetString(-1, block, block.length)));
        assertEquals(List.of(BV3), heard.get(5, TimeUnit.SECONDS).getObjects());
    }

    @Test
    void anUnknownDeviceIsGivenUpAfterTheLookupTimeout() {
        access.getConfiguration().setLookupDeviceTimeout(1, TimeUnit.SECONDS);
        ReadResult<BACnetDevice> missing = access.lookupDevice(4321);
        long start = System.nanoTime();
        // The get fails with CommException from the lookup timeout, not from its own five-second
        // wait.
        CommException e = assertThrows(CommException.class, () -> missing.get(5, TimeUnit.SECONDS));
        assertEquals("Device Binding could not be found", e.getMessage());
        // Three seconds leaves room over the one-second timeout while staying under the
        // five-second wait.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(3));
    }
}
