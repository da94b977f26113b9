/*
 * Serves the local device to other BACnet devices by answering requests that the application layer
 * hands it. Confirmed requests are routed by service choice to the registered handler, and the
 * handler's outcome is turned into a complete APDU for the reply. That APDU is a ComplexACK, a
 * SimpleACK, an Error, a Reject or an Abort. Unconfirmed Who-Is and Who-Has requests are answered
 * by the device itself or by this class. Registrations are kept under the server's lock, while the
 * device is read once per request from a volatile field, so setDevice may be called at any time.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The server side of a protocol stack: it answers other devices' requests for the local device
 * (a {@link BACnetDeviceSpec}) with the confirmed service handlers registered for it, answers
 * Who-Is with the device's I-Am and Who-Has with I-Have, and keeps the object types the device
 * supports. A request without a handler is rejected (unrecognized service); an answer longer than
 * the device's maximum APDU length is aborted, as segmentation is not supported.
 */
public class BACnetServer implements BACnetAppLayer.RequestHandler {
    private final BACnetProtocol protocol;
    /**
     * Keyed by the service's ordinal, which for confirmed services equals the confirmed service
     * choice, so a request's choice number looks up its handler directly; the TreeMap keeps them
     * in ascending choice order.
     */
    private final Map<Integer, IBACnetServiceExecutor> confirmedHandlers = new TreeMap<>();
    private final List<BACnetObjectsSupported> objectsRegistered = new ArrayList<>();
    private volatile BACnetDeviceSpec device;

    public BACnetServer(BACnetProtocol protocol) {
        this.protocol = protocol;
        // Building a server attaches it to the stack's application layer, so incoming requests
        // reach confirmedRequest and unconfirmedRequest from then on.
        protocol.getAppLayer().setRequestHandler(this);
    }

    public BACnetProtocol getProtocol() {
        return protocol;
    }

    public BACnetDeviceSpec getDevice() {
        return device;
    }

    public void setDevice(BACnetDeviceSpec device) {
        this.device = device;
    }

    public synchronized void registerConfirmedServiceHandler(BACnetServicesSupported service, IBACnetServiceExecutor executor) {
        if (!service.isConfirmed())
            throw new IllegalArgumentException(service + " is no confirmed service");
        // A second registration for the same service replaces the earlier executor.
        confirmedHandlers.put(service.ordinal(), executor);
    }

    /** The handler of the confirmed service choice, or null. */
    public synchronized IBACnetServiceExecutor findConfirmedServiceHandler(int serviceChoice) {
        return confirmedHandlers.get(serviceChoice);
    }

    public synchronized List<BACnetServicesSupported> getConfirmedServicesRegistered() {
        List<BACnetServicesSupported> list = new ArrayList<>();
        // Turns each key back into its enum constant through values(), which works because
        // confirmed ordinals are their service choices.
        for (int choice : confirmedHandlers.keySet())
            list.add(BACnetServicesSupported.values()[choice]);
        return list;
    }

    public synchronized void registerObjectSupport(BACnetObjectsSupported type) {
        // A type already registered is ignored, so each type appears once, in the order first
        // registered.
        if (!objectsRegistered.contains(type))
            objectsRegistered.add(type);
    }

    public synchronized List<BACnetObjectsSupported> getObjectsRegistered() {
        // Hands out a copy, so callers cannot change the registered list.
        return new ArrayList<>(objectsRegistered);
    }

    /**
     * The local object of the identifier (the device instance 4194303 names the local device).
     * Throws unknown-object when there is none.
     */
    public IBACnetObject getObject(int objid) throws BACnetErrorException {
        // Reads the volatile field once so both checks below use the same device even if setDevice
        // runs meanwhile.
        BACnetDeviceSpec d = device;
        if (d == null)
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT, "No local device");
        // The device wildcard matches before any lookup, so a request naming it always reaches the
        // local device whatever its real instance.
        if (objid == BACnet.makeObjid(BACnet.DEVICE_OBJECT_TYPE, BACnet.WILDCARD_INSTANCE))
            return d;
        IBACnetObject o = d.getLocalObject(objid);
        if (o == null)
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT,
                    null, -1, objid, -1, -1, -1);
        return o;
    }

    /** Sends the packet's data as the unconfirmed service it names, back to its source (or broadcast). */
    public void sendUnconfirmed(BACnetPacket p) throws CommException {
        protocol.getAppLayer().sendUnconfirmed(p.getSource(), p.getServiceChoice(), p.getAsnBuffer());
    }

    /* ---------------------------------------------------------------- requests */

    @Override
    public byte[] confirmedRequest(BACnetAddress source, int invokeId, int service, ASNBuffer data) {
        // A missing handler or a missing device are both answered with a three-octet Reject-PDU
        // (type 6 in the high nibble) carrying reason unrecognized-service.
        IBACnetServiceExecutor handler = findConfirmedServiceHandler(service);
        BACnetDeviceSpec d = device;
        if (handler == null || d == null)
            return new byte[]{0x60, (byte) invokeId, (byte) BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE.getValue()};
        // Copies the unread octets into a fresh buffer so the handler sees only the service
        // parameters, starting at its own position zero.
        ASNBuffer params = new ASNBuffer(data.readBytes(data.remaining()));
        ASNBuffer result;
        try {
            result = handler.execute(this, new BACnetPacket(source, service, params));
        } catch (BACnetErrorException e) {
            return errorPdu(invokeId, service, e);
        } catch (RuntimeException e) {
            return new byte[]{0x60, (byte) invokeId, 3}; // reject: invalid parameter data type
        }
        // A null result means the service has no data to return, so a SimpleACK (type 2) of invoke
        // ID and service choice answers.
        if (result == null)
            return new byte[]{0x20, (byte) invokeId, (byte) service};
        byte[] body = result.getData();
        // The ComplexACK header takes three octets, and the whole APDU must fit the length the
        // device accepts. For example, if the table entry were 50, a 48-octet body (51 in all)
        // would be aborted, while a 47-octet body fits. The abort octet 0x71 is Abort-PDU type 7
        // with the server bit set.
        if (body.length + 3 > BACnet.maxResponseTranslationArray[d.getMaxApduLengthAccepted()])
            return new byte[]{0x71, (byte) invokeId, (byte) BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED.getValue()};
        ASNBuffer apdu = new ASNBuffer(body.length + 3);
        // ComplexACK (type 3), unsegmented, followed by invoke ID, service choice and the
        // handler's data.
        apdu.writeByte(0x30);
        apdu.writeByte(invokeId);
        apdu.writeByte(service);
        apdu.writeBytes(body);
        return apdu.getData();
    }

    private static byte[] errorPdu(int invokeId, int service, BACnetErrorException e) {
        ASNBuffer err = new ASNBuffer(16);
        // Error-PDU (type 5) header, then the error class and error code as enumerated values, as
        // the standard orders them.
        err.writeByte(0x50);
        err.writeByte(invokeId);
        err.writeByte(service);
        err.encodeEnumerated(-1, e.getErrorClass().getValue());
        err.encodeEnumerated(-1, e.getErrorCode().getValue());
        return err.getData();
    }

    @Override
    public void unconfirmedRequest(BACnetAddress source, int service, ASNBuffer data) {
        BACnetDeviceSpec d = device;
        // Without a device there is nothing to announce, so unconfirmed requests are dropped
        // silently.
        if (d == null)
            return;
        try {
            // Who-Is gets the remaining octets as its own buffer; Who-Has reads the request buffer
            // in place.
            if (service == BACnetAppLayer.SERVICE_WHO_IS)
                d.whoIs(new BACnetPacket(source, service, new ASNBuffer(data.readBytes(data.remaining()))), this);
            else if (service == BACnetAppLayer.SERVICE_WHO_HAS)
                whoHas(d, source, data);
        } catch (CommException e) {
            // a malformed request is not answered
        }
    }

    private void whoHas(BACnetDeviceSpec d, BACnetAddress source, ASNBuffer in) throws CommException {
        // The device instance range [0] and [1] is optional; when present, a device outside
        // low..high stays silent, so with a range of 100..200 a device with instance 250 does not
        // answer.
        if (in.isContext(0)) {
            long low = in.decodeUnsignedAsLong(0);
            long high = in.decodeUnsignedAsLong(1);
            if (d.getInstance() < low || d.getInstance() > high)
                return;
        }
        IBACnetObject found;
        // The object is named either by identifier [2] or by name [3]; when neither matches a
        // local object, no I-Have is sent.
        if (in.isContext(2)) {
            found = d.getLocalObject(in.decodeObjectId(2));
        } else {
            found = d.findLocalObject(in.decodeCharacterString(3));
        }
        if (found == null)
            return;
        // The I-Have packet carries the request's source as its destination, so sendUnconfirmed
        // replies to the asker.
        BACnetPacket p = new BACnetPacket(source, BACnetAppLayer.SERVICE_I_HAVE, new ASNBuffer(32));
        p.encodeObjectId(-1, d.getObjid());
        p.encodeObjectId(-1, found.getObjid());
        p.encodeCharacterString(-1, found.getObjectName(), (byte) 0);
        sendUnconfirmed(p);
    }
}
