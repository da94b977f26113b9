/*
 * Starts a test device on one BACnet stack and a client stack beside it on loopback, and turns
 * read, write and raw confirmed calls into requests through the client's request processor. The
 * constructor's order matters: the device is bound to its stack, the stack is started, and only
 * then is the device set up against the running server. The client is built last so it can target
 * the port the device stack was given. close stops the objects, then the client, then the device
 * stack.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

/**
 * A test device on one BACnet/IP stack and a client stack talking to it, both on loopback.
 */
class TestDeviceRig implements AutoCloseable {
    static final int INSTANCE = 2101;
    /**
     * Object type 8 with instance 2101; read and write send every request to this device.
     */
    static final int DEVICE = BACnet.makeObjid(8, INSTANCE);

    final BACnetTestDeviceSpec device;
    final BACnetProtocol deviceStack;
    final BACnetProtocol client;
    final BACnetClientRequestProcessor processor;

    TestDeviceRig(File dir, Properties props) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        device = new BACnetTestDeviceSpec(INSTANCE, "TestDevice", 24, new AddressBindingTable());
        deviceStack = new BACnetProtocol(device, 24, new InetSocketAddress(loopback, 0), new InetSocketAddress(loopback, BACnet.DEFAULT_PORT));
        device.init(deviceStack);
        deviceStack.start();
        device.setupTestDevice(deviceStack.getServer(), dir, props);
        // Port 0 on the device stack lets the system choose a port, so the client's second address
        // takes the port actually bound.
        client = new BACnetProtocol(9001, 24, new InetSocketAddress(loopback, 0), new InetSocketAddress(loopback, deviceStack.getNetLayer().getLocalPort()));
        // A 2 s timeout with a single retry keeps a failing request from stalling a test for long.
        client.setConfirmedRequestTimeout(2000);
        client.setClientRetries(1);
        client.start();
        processor = new BACnetClientRequestProcessor(client);
    }

    ASNBuffer read(int objid, int propid, int index) {
        // Index -1 asks for the whole property and the last -1 gives no priority. processRequest
        // fills the container's buffer with the reply, and a BACnet error surfaces as
        // BACnetErrorException.
        BACnetPropertyContainer c = new BACnetPropertyContainer(BACnet.intToString(DEVICE), BACnet.intToString(objid), propid, index, -1);
        processor.processRequest(new BACnetServiceRequest(BACnetServiceRequest.READ_PROPERTY, 0, c, null));
        return (ASNBuffer) c.getBuffer();
    }

    void write(int objid, int propid, int index, int priority, ASNBuffer value) {
        // A priority of -1 leaves the choice to the device, which ValueObjectTest treats as
        // priority 16.
        BACnetPropertyContainer c = new BACnetPropertyContainer(BACnet.intToString(DEVICE), BACnet.intToString(objid), propid, index, priority);
        c.setBuffer(value);
        processor.processRequest(new BACnetServiceRequest(BACnetServiceRequest.WRITE_PROPERTY, 0, c, null));
    }

    /** Sends a confirmed service the request processor has no call for; returns the ACK data. */
    ASNBuffer confirmed(int service, ASNBuffer data) {
        BACnetAddress to = processor.getClientHelper().resolve(DEVICE);
        return client.getAppLayer().sendConfirmed(to, service, data);
    }

    @Override
    public void close() {
        device.stopObjects();
        client.stop();
        deviceStack.stop();
    }
}
