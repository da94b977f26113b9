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
import com.callazo.green.comm.bacnet.protocol.BACnetNetLayer;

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
}
