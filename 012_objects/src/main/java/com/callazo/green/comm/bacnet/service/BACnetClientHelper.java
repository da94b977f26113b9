package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetAppLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.bacnet.protocol.BACnetNetLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;

/**
 * The client requests of a BACnet stack that are not queued service requests: Who-Is, Who-Has,
 * Who-Is-Router-To-Network and private transfers. Device instance limits of -1 mean no limit;
 * network -1 means every network (a global broadcast), 0 the local network.
 */
public class BACnetClientHelper {
    private final BACnetProtocol protocol;

    public BACnetClientHelper(BACnetProtocol protocol) {
        this.protocol = protocol;
    }

    public BACnetDevice getDevice() {
        return protocol.getDevice();
    }

    private static BACnetAddress broadcastTo(int network) {
        if (network < 0) return new BACnetAddress(BACnetNetLayer.GLOBAL_NETWORK, new byte[0]);
        if (network == 0) return null;
        return new BACnetAddress(network, new byte[0]);
    }

    private static ASNBuffer limits(int low, int high) {
        ASNBuffer data = new ASNBuffer(12);
        if (low >= 0 && high >= 0) {
            data.encodeUnsigned(0, low);
            data.encodeUnsigned(1, high);
        }
        return data;
    }

    /** Who-Is straight to one address, without limits. */
    public void sendWhoIs(int network, byte[] mac) {
        send(new BACnetAddress(Math.max(network, 0), mac), BACnetAppLayer.SERVICE_WHO_IS, limits(-1, -1));
    }

    /** Who-Is for the device instances low to high, broadcast on the network. */
    public void sendWhoIs(int network, int lowLimit, int highLimit) {
        send(broadcastTo(network), BACnetAppLayer.SERVICE_WHO_IS, limits(lowLimit, highLimit));
    }

    public void sendWhoHasByName(int devInstanceLow, int devInstanceHigh, String name) {
        ASNBuffer data = limits(devInstanceLow, devInstanceHigh);
        try {
            data.encodeCharacterString(3, name, (byte) 0);
        } catch (CommException e) {
            throw new IllegalStateException(e);
        }
        send(broadcastTo(-1), BACnetAppLayer.SERVICE_WHO_HAS, data);
    }

    public void sendWhoIsRouter(int network) {
        protocol.getNetLayer().sendWhoIsRouter(network);
    }

    private void send(BACnetAddress dest, int service, ASNBuffer data) {
        try {
            protocol.getAppLayer().sendUnconfirmed(dest, service, data);
        } catch (CommException e) {
            // unconfirmed requests are fire and forget; a send failure shows as no answer
        }
    }

    /**
     * The address of the device (an object identifier), asking the network with Who-Is when it is
     * not known yet.
     */
    public BACnetAddress resolve(int devid) throws CommException {
        BACnetAddressBinding binding = getDevice().getAddressBindingTable().getAddressBinding(devid, 0);
        if (binding == null) {
            int instance = BACnet.getObjidInstance(devid);
            sendWhoIs(-1, instance, instance);
            binding = getDevice().getAddressBindingTable().getAddressBinding(devid, protocol.getConfirmedRequestTimeout());
        }
        if (binding == null)
            throw new CommException("Device " + BACnet.intToDisplayString(devid) + " could not be found", 255);
        return binding.getAddress();
    }

    /**
     * TimeSynchronization (or UTC-TimeSynchronization when utc) with the date and time to the
     * device.
     */
    public void sendTimeSynchronization(int devid, com.callazo.green.common.CJTimeStamp time, boolean utc) throws CommException {
        BACnetAddress dest = resolve(devid);
        ASNBuffer data = new ASNBuffer(12);
        data.encodeDate(-1, time.getDateAsASN(), 4);
        data.encodeTime(-1, time.getTimeAsASN(), 4);
        protocol.getAppLayer().sendUnconfirmed(dest, utc ? BACnetAppLayer.SERVICE_UTC_TIME_SYNCHRONIZATION
                : BACnetAppLayer.SERVICE_TIME_SYNCHRONIZATION, data);
    }

    /**
     * ReinitializeDevice: [0] the state (0 cold start, 1 warm start, ...), [1] the password when
     * there is one; waits for the device's answer.
     */
    public void reinitializeDevice(int devid, int state, String password) throws CommException {
        ASNBuffer data = new ASNBuffer(40);
        data.encodeEnumerated(0, state);
        if (password != null && !password.isEmpty())
            data.encodeCharacterString(1, password, (byte) 0);
        protocol.getAppLayer().sendConfirmed(resolve(devid), BACnetAppLayer.SERVICE_REINITIALIZE_DEVICE, data);
    }

    /** Who-Is for the device instances low to high (-1 for no limits) as a global broadcast. */
    public void testSendWhoIs(int lowLimit, int highLimit) {
        sendWhoIs(-1, lowLimit, highLimit);
    }

    /**
     * DeviceCommunicationControl to the device: [0] the minutes it lasts (left out for ever when
     * 0 or less), [1] 0 enable, 1 disable, 2 disable initiation, [2] the password when there is
     * one; waits for the device's answer.
     * @param objid the device's object id as well (the request names no other object)
     */
    public void deviceCommandControl(int devid, int objid, int value, int minutes, String password) throws CommException {
        ASNBuffer data = new ASNBuffer(40);
        if (minutes > 0)
            data.encodeUnsigned(0, minutes);
        data.encodeEnumerated(1, value);
        if (password != null && !password.isEmpty())
            data.encodeCharacterString(2, password, (byte) 0);
        protocol.getAppLayer().sendConfirmed(resolve(devid), BACnetAppLayer.SERVICE_DEVICE_COMMUNICATION_CONTROL, data);
    }

    /** Octets asked for in one AtomicReadFile request; the answer fits the smallest usual APDU of 480. */
    private static final int READ_FILE_CHUNK = 400;

    /** The whole contents of the file object, read by AtomicReadFile with stream access. */
    public byte[] readFile(int devid, int fileObjid) throws CommException {
        BACnetAddress dest = resolve(devid);
        java.io.ByteArrayOutputStream contents = new java.io.ByteArrayOutputStream();
        boolean eof = false;
        while (!eof) {
            ASNBuffer data = new ASNBuffer(16);
            data.encodeObjectId(-1, fileObjid);
            data.encodeOpen(0);
            data.encodeInteger(-1, contents.size());
            data.encodeUnsigned(-1, READ_FILE_CHUNK);
            data.encodeClose(0);
            ASNBuffer ack = protocol.getAppLayer().sendConfirmed(dest, BACnetAppLayer.SERVICE_ATOMIC_READ_FILE, data);
            eof = ack.decodeBoolean(-1);
            ack.decodeOpen(0);
            ack.decodeInteger(-1);
            byte[] octets = ack.decodeOctetString(-1);
            ack.decodeClose(0);
            contents.write(octets, 0, octets.length);
            if (octets.length == 0 && !eof)
                throw new CommException("The device sent no data before the end of file " + BACnet.intToDisplayString(fileObjid), 255);
        }
        return contents.toByteArray();
    }

    /**
     * Sends a private transfer of this stack's vendor with the service parameters in buf. Confirmed:
     * waits and returns the result block of the answer (empty when it has none). Unconfirmed:
     * returns null.
     */
    public Buffer confirmedPrivateTransfer(int devid, int serviceNumber, Buffer buf, boolean confirmed) throws CommException {
        BACnetAddress dest = resolve(devid);
        BACnetAppLayer app = protocol.getAppLayer();
        ASNBuffer data = new ASNBuffer(buf.getLength() + 12);
        data.encodeUnsigned(0, app.getVendorId());
        data.encodeUnsigned(1, serviceNumber);
        data.encodeOpen(2);
        data.writeBytes(buf.getData());
        data.encodeClose(2);
        if (!confirmed) {
            app.sendUnconfirmed(dest, BACnetAppLayer.SERVICE_UNCONFIRMED_PRIVATE_TRANSFER, data);
            return null;
        }
        ASNBuffer ack = app.sendConfirmed(dest, BACnetAppLayer.SERVICE_CONFIRMED_PRIVATE_TRANSFER, data);
        ack.decodeUnsigned(0);
        ack.decodeUnsigned(1);
        if (ack.isOpen(2)) {
            ack.decodeOpen(2);
            return ack.extractUntilClose(2);
        }
        return new ASNBuffer(0);
    }

    /** Who-Is-Router-To-Network (-1: every network) straight to the station at the address. */
    public void sendWhoIsRouter(BACnetAddress address, int network) throws CommException {
        com.callazo.green.comm.Buffer npdu = new com.callazo.green.comm.Buffer(8);
        npdu.writeByte(0x01);
        npdu.writeByte(0x80);
        npdu.writeByte(0x00);
        if (network >= 0)
            npdu.writeBytesFromLong(network, 2, com.callazo.green.comm.Buffer.Endian.Big);
        protocol.getNetLayer().sendNpdu(new BACnetAddress(0, address.getMacAddress()), 0x0A, npdu.getData());
    }

    /**
     * CreateObject on the device: of the type with the instance (-1: the device chooses), with the
     * object name when one is given. Returns the new object's identifier.
     */
    public int createObjectHelper(int devid, int objtype, int objinst, String name) throws CommException {
        ASNBuffer data = new ASNBuffer(40);
        data.encodeOpen(0);
        if (objinst < 0 || objinst >= BACnet.WILDCARD_INSTANCE)
            data.encodeEnumerated(0, objtype);
        else
            data.encodeObjectId(1, BACnet.makeObjid(objtype, objinst));
        data.encodeClose(0);
        if (name != null) {
            data.encodeOpen(1);
            data.encodeEnumerated(0, BACnetObjectEx.PROP_OBJECT_NAME);
            data.encodeOpen(2);
            data.encodeCharacterString(-1, name, (byte) 0);
            data.encodeClose(2);
            data.encodeClose(1);
        }
        return protocol.getAppLayer().sendConfirmed(resolve(devid), 10, data).decodeObjectId(-1);
    }

    /** DeleteObject of the object on the device. */
    public void deleteObject(int devid, int objid) throws CommException {
        ASNBuffer data = new ASNBuffer(8);
        data.encodeObjectId(-1, objid);
        protocol.getAppLayer().sendConfirmed(resolve(devid), 11, data);
    }

    /** WriteProperty of the encoded value (index and priority -1 for none). */
    public void writeProperty(int devid, int objid, int propid, int index, int priority, ASNBuffer value) throws CommException {
        ASNBuffer data = new ASNBuffer(value.getLength() + 16);
        data.encodeObjectId(0, objid);
        data.encodeEnumerated(1, propid);
        if (index >= 0)
            data.encodeUnsigned(2, index);
        data.encodeOpen(3);
        data.writeBytes(value.getData());
        data.encodeClose(3);
        if (priority >= 1)
            data.encodeUnsigned(4, priority);
        protocol.getAppLayer().sendConfirmed(resolve(devid), BACnetAppLayer.SERVICE_WRITE_PROPERTY, data);
    }

    private ASNBuffer readDeviceProperty(int devid, int propid) throws CommException {
        ASNBuffer data = new ASNBuffer(12);
        data.encodeObjectId(0, devid);
        data.encodeEnumerated(1, propid);
        ASNBuffer ack = protocol.getAppLayer().sendConfirmed(resolve(devid), BACnetAppLayer.SERVICE_READ_PROPERTY, data);
        ack.decodeObjectId(0);
        ack.decodeEnumerated(1);
        ack.decodeOpen(3);
        return ack.extractUntilClose(3);
    }

    /**
     * The largest APDU and whether segmented messages go on the path to the device: the smaller of
     * what the device (its max-apdu-length-accepted and segmentation-supported, read from it) and
     * this stack accept.
     * @param refresh unused: the device's properties are read each time
     */
    public com.callazo.green.comm.DeviceInfo determinePathMaxAPDU(int devid, boolean refresh) throws CommException {
        int deviceMax = readDeviceProperty(devid, BACnetDeviceSpec.PROP_MAX_APDU_LENGTH_ACCEPTED).decodeUnsigned(-1);
        int segmentation = readDeviceProperty(devid, BACnetDeviceSpec.PROP_SEGMENTATION_SUPPORTED).decodeEnumerated(-1);
        int mine = getDevice().getMaxAPDULength();
        boolean segmented = segmentation != 3 && getDevice().getSegmentationSupported() != 3;
        return new com.callazo.green.comm.DeviceInfo(devid, Math.min(deviceMax, mine), segmented);
    }

    /**
     * The router information of the router at the address. This stack knows no request for it
     * (it is a router maker's own), so it is refused.
     */
    public java.util.List<Object> sendGetRouterInformation(BACnetAddress address) throws CommException {
        throw new CommException("Router information is not available from " + address + " through this stack", 255);
    }

    /** The port information of the router to the network: a router maker's own request, refused here as well. */
    public void sendRequestRouterPortInfo(int network) throws CommException {
        throw new CommException("Router port information is not available for network " + network + " through this stack", 255);
    }
}
