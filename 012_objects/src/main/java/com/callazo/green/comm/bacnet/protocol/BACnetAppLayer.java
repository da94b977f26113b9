/*
 * Turns service requests into APDUs for BACnetNetLayer and turns APDUs received from it back into
 * answers and requests. The constructor registers the layer as the net layer's APDU receiver.
 * sendConfirmed stores a Transaction under a fresh invoke id in the shared pending map, sends, and
 * waits on that Transaction. receiveApdu, running on the receiving side, finds the Transaction by
 * invoke id and completes it, which wakes the sender. Unconfirmed I-Am and I-Have update the
 * device's binding tables and fire stack events. Private transfers go to the device's consumers,
 * and other requests go to the optional RequestHandler.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application layer (clause 5 and 20.1): confirmed requests with invoke ids, retries and
 * timeouts, unconfirmed requests, and the answers this client acts on: I-Am (stack event 7),
 * I-Have (stack event 9) and private transfers handed to the registered consumers. Segmentation
 * is not supported.
 */
public class BACnetAppLayer extends StackLayer implements BACnetNetLayer.ApduReceiver {
    public static final int SERVICE_I_AM = 0;
    public static final int SERVICE_I_HAVE = 1;
    public static final int SERVICE_UNCONFIRMED_PRIVATE_TRANSFER = 4;
    public static final int SERVICE_WHO_HAS = 7;
    public static final int SERVICE_WHO_IS = 8;

    public static final int SERVICE_READ_PROPERTY = 12;
    public static final int SERVICE_READ_PROPERTY_MULTIPLE = 14;
    public static final int SERVICE_WRITE_PROPERTY = 15;
    public static final int SERVICE_WRITE_PROPERTY_MULTIPLE = 16;
    public static final int SERVICE_CONFIRMED_PRIVATE_TRANSFER = 18;
    /**
     * This is a confirmed service choice, so it may share the number 6 with
     * SERVICE_TIME_SYNCHRONIZATION: confirmed and unconfirmed choices are numbered separately.
     */
    public static final int SERVICE_ATOMIC_READ_FILE = 6;
    public static final int SERVICE_REINITIALIZE_DEVICE = 20;
    public static final int SERVICE_DEVICE_COMMUNICATION_CONTROL = 17;
    /** Unconfirmed service choices. */
    public static final int SERVICE_TIME_SYNCHRONIZATION = 6;
    public static final int SERVICE_UTC_TIME_SYNCHRONIZATION = 9;

    /** Maximum APDU length accepted (1476, BACnet/IP), as sent in confirmed requests. */
    private static final int MAX_APDU_CODE = 0x05;

    private final BACnetNetLayer netLayer;
    private final BACnetDevice device;
    private final int vendorId;
    /**
     * The counter grows without bound and only its low 8 bits are used, so ids cycle through
     * 0..255 even after the int wraps.
     */
    private final AtomicInteger nextInvokeId = new AtomicInteger();
    /**
     * Invoke id mapped to its waiting Transaction. The map is written by sending threads and read
     * by the receiving thread, so it is a concurrent map.
     */
    private final Map<Integer, Transaction> pending = new ConcurrentHashMap<>();
    private volatile RequestHandler requestHandler;
    /**
     * The retries and timeout values are read at the start of each sendConfirmed call, so changes
     * affect only later requests.
     */
    private volatile int retries = 3;
    private volatile int timeout = 3000;

    /**
     * A one-shot result slot. complete keeps only the first answer, so a duplicate or late answer
     * for the same invoke id cannot overwrite it.
     */
    private static final class Transaction {
        private ASNBuffer result;
        private CommException failure;
        private boolean done;

        synchronized void complete(ASNBuffer result, CommException failure) {
            if (done) return;
            this.result = result;
            this.failure = failure;
            done = true;
            notifyAll();
        }
    }

    /**
     * Serves the requests of other devices that this layer does not answer itself (a local
     * device's server). Without one, confirmed requests other than private transfers are rejected
     * and such unconfirmed requests are ignored.
     */
    public interface RequestHandler {
        /** The whole answer APDU to send back, or null to send none. */
        byte[] confirmedRequest(BACnetAddress source, int invokeId, int service, ASNBuffer data);

        void unconfirmedRequest(BACnetAddress source, int service, ASNBuffer data);
    }

    public void setRequestHandler(RequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    public BACnetAppLayer(BACnetNetLayer netLayer, BACnetDevice device, int vendorId) {
        this.netLayer = netLayer;
        this.device = device;
        this.vendorId = vendorId;
        // Registering here is what routes received APDUs into receiveApdu.
        netLayer.setApduReceiver(this);
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getRetries() {
        return retries;
    }

    /** Milliseconds to wait for an answer before a confirmed request is sent again. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    /* ------------------------------------------------------------------ requests */

    public void sendUnconfirmed(BACnetAddress dest, int service, ASNBuffer data) throws CommException {
        ASNBuffer apdu = new ASNBuffer(data == null ? 2 : data.getLength() + 2);
        // PDU type 1 (unconfirmed request) goes in the high nibble. receiveApdu reads it back with
        // first >> 4.
        apdu.writeByte(0x10);
        apdu.writeByte(service);
        if (data != null)
            apdu.encodeBuffer(data);
        netLayer.sendApdu(dest, apdu.getData(), false);
    }

    /**
     * Sends a confirmed request and waits for its answer: the service data of a ComplexACK, an
     * empty buffer for a SimpleACK. Error, Reject and Abort answers are thrown as
     * BACnetErrorException, BACnetRejectException and BACnetAbortException; no answer after every
     * try as a CommException.
     */
    public ASNBuffer sendConfirmed(BACnetAddress dest, int service, ASNBuffer data) throws CommException {
        int invokeId = allocateInvokeId();
        Transaction t = new Transaction();
        pending.put(invokeId, t);
        try {
            ASNBuffer apdu = new ASNBuffer(data.getLength() + 4);
            // Header of a confirmed request: type 0 with no segmentation flags, the max APDU code,
            // the invoke id, then the service choice.
            apdu.writeByte(0x00);
            apdu.writeByte(MAX_APDU_CODE);
            apdu.writeByte(invokeId);
            apdu.writeByte(service);
            apdu.encodeBuffer(data);
            byte[] bytes = apdu.getData();
            // A retries value of 0 or less still gives one send. With the defaults, 3 tries of
            // 3000 ms each can block for about 9000 ms.
            int tries = Math.max(1, retries);
            for (int i = 0; i < tries; i++) {
                netLayer.sendApdu(dest, bytes, true);
                // done is checked under t's lock, and complete sets it under the same lock. An
                // answer that arrives between sendApdu and wait is therefore seen at once rather
                // than missed.
                synchronized (t) {
                    // Each try gets its own full timeout, measured from just after its send.
                    long end = System.currentTimeMillis() + timeout;
                    while (!t.done) {
                        long left = end - System.currentTimeMillis();
                        if (left <= 0) break;
                        try {
                            t.wait(left);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new CommException("Interrupted while waiting for an answer", 255, e);
                        }
                    }
                    // A try that ends without an answer falls through to the next send, using the
                    // same bytes and invoke id.
                    if (t.done) {
                        if (t.failure != null) throw t.failure;
                        return t.result;
                    }
                }
            }
            throw new com.callazo.green.comm.CommNoResponseException("No answer from " + dest + " to service " + service);
        } finally {
            // Removing the entry frees the invoke id for reuse. Any answer arriving later finds no
            // Transaction and is ignored.
            pending.remove(invokeId);
        }
    }

    /** The confirmed requests waiting for their answer, by invoke id; "none" when there are none. */
    public String showOutstandingTSMs() {
        if (pending.isEmpty())
            return "No outstanding transactions";
        StringBuilder sb = new StringBuilder();
        // A TreeSet lists the ids in ascending order.
        for (Integer id : new java.util.TreeSet<>(pending.keySet()))
            sb.append("invoke id ").append(id).append(" waiting\r\n");
        return sb.toString();
    }

    /**
     * Tries at most 256 successive ids, skipping those still pending. For example, a counter value
     * of 300 gives id 300 & 0xFF = 44.
     */
    private int allocateInvokeId() {
        for (int i = 0; i < 256; i++) {
            int id = nextInvokeId.getAndIncrement() & 0xFF;
            if (!pending.containsKey(id))
                return id;
        }
        return nextInvokeId.getAndIncrement() & 0xFF;
    }

    /* ------------------------------------------------------------------ receiving */

    @Override
    public void receiveApdu(BACnetAddress source, byte[] apdu) {
        try {
            ASNBuffer in = new ASNBuffer(apdu);
            int first = in.readByte();
            // The high nibble is the PDU type. Types 0, 1, 2, 3, 5, 6 and 7 are handled; any other
            // type is ignored.
            switch (first >> 4) {
                case 0:
                    receiveConfirmed(source, first, in);
                    break;
                case 1:
                    receiveUnconfirmed(source, in.readByte(), in);
                    break;
                case 2: { // SimpleACK
                    Transaction t = pending.get(in.readByte());
                    if (t != null) t.complete(new ASNBuffer(0), null);
                    break;
                }
                case 3: { // ComplexACK
                    // Bit 0x08 marks a segmented ComplexACK. Its waiter is failed with a
                    // segmentation-not-supported abort instead of getting partial data.
                    if ((first & 0x08) != 0) {
                        int id = in.readByte();
                        Transaction t = pending.get(id);
                        if (t != null)
                            t.complete(null, new BACnetAbortException(BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED.getValue(), "Segmented answers are not supported"));
                        break;
                    }
                    Transaction t = pending.get(in.readByte());
                    in.readByte(); // service choice
                    // The rest of the APDU after the service choice becomes the result that
                    // sendConfirmed returns.
                    if (t != null) t.complete(new ASNBuffer(in.readBytes(in.remaining())), null);
                    break;
                }
                case 5: { // Error
                    Transaction t = pending.get(in.readByte());
                    // The service choice is read before the waiter is checked, because decodeError
                    // needs it for its message.
                    int service = in.readByte();
                    if (t != null) t.complete(null, decodeError(service, in));
                    break;
                }
                case 6: { // Reject
                    Transaction t = pending.get(in.readByte());
                    int reason = in.readByte();
                    if (t != null) t.complete(null, new BACnetRejectException(reason, "Request rejected, reason " + reason));
                    break;
                }
                case 7: { // Abort
                    Transaction t = pending.get(in.readByte());
                    int reason = in.readByte();
                    if (t != null) t.complete(null, new BACnetAbortException(reason, "Request aborted, reason " + reason));
                    break;
                }
                default:
                    break;
            }
        } catch (RuntimeException e) {
            // a malformed APDU is dropped
        }
    }

    /** Decodes Error-PDU data: class and code, for some services inside [0] and followed by [1]. */
    static BACnetErrorException decodeError(int service, ASNBuffer in) throws CommException {
        // Some services wrap the error class and code in opening tag [0]. An optional [1] block
        // then adds object id [0], property [1] and an optional array index [2]. Fields the PDU
        // does not carry stay -1.
        boolean wrapped = in.isOpen(0);
        if (wrapped) in.decodeOpen(0);
        int errorClass = in.decodeEnumerated(-1);
        int errorCode = in.decodeEnumerated(-1);
        if (wrapped) in.decodeClose(0);
        int objid = -1, propid = -1, index = -1;
        if (in.isOpen(1)) {
            in.decodeOpen(1);
            objid = in.decodeObjectId(0);
            propid = in.decodeEnumerated(1);
            if (in.isContext(2)) index = in.decodeUnsigned(2);
            in.decodeClose(1);
        }
        return new BACnetErrorException(BACnetErrorException.getErrorClassEnum(BACnetErrorException.makeReason(errorClass, 0)),
                BACnetErrorException.getErrorCodeEnum(errorCode),
                "BACnet error (class " + errorClass + ", code " + errorCode + ") for service " + service,
                -1, objid, propid, index, -1);
    }

    private void receiveUnconfirmed(BACnetAddress source, int service, ASNBuffer in) throws CommException {
        switch (service) {
            case SERVICE_I_AM: {
                // Only the device object id is read from an I-Am, and the source address is bound
                // to it. addAddressBinding replaces any binding at that address and wakes threads
                // waiting in getAddressBinding.
                int devid = in.decodeObjectId(-1);
                BACnetAddressBinding binding = new BACnetAddressBinding(devid, source);
                device.getAddressBindingTable().addAddressBinding(binding, false);
                fireStackEvent(StackListener.ADDRESS_BINDING, binding);
                break;
            }
            case SERVICE_I_HAVE: {
                // I-Have carries the device id, the object id and the object name, in that order.
                int devid = in.decodeObjectId(-1);
                int objid = in.decodeObjectId(-1);
                String name = in.decodeCharacterString(-1);
                BACnetObjectBinding binding = new BACnetObjectBinding(devid, objid, name);
                device.addObjectBinding(binding);
                fireStackEvent(StackListener.OBJECT_BINDING, binding);
                break;
            }
            case SERVICE_UNCONFIRMED_PRIVATE_TRANSFER:
                dispatchPrivateTransfer(source, in);
                break;
            default: {
                // The handler is copied into a local so a concurrent setRequestHandler cannot
                // change it between the null check and the call. Without a handler the request is
                // dropped.
                RequestHandler h = requestHandler;
                if (h != null)
                    h.unconfirmedRequest(source, service, in);
                break;
            }
        }
    }

    private void receiveConfirmed(BACnetAddress source, int first, ASNBuffer in) throws CommException {
        // The byte holding max segments and max APDU is skipped, because answers are always sent
        // unsegmented.
        in.readByte(); // max segments / max APDU
        int invokeId = in.readByte();
        if ((first & 0x08) != 0) { // segmented request
            // The high nibble 7 makes this an Abort, echoing the invoke id with the
            // segmentation-not-supported reason. The request's service data is never read.
            sendPdu(source, new byte[]{(byte) 0x71, (byte) invokeId, (byte) BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED.getValue()});
            return;
        }
        int service = in.readByte();
        RequestHandler h = requestHandler;
        // Private transfers are always handled here, even when a handler is set. Every other
        // confirmed service goes to the handler, which alone decides whether an answer is sent.
        if (service != SERVICE_CONFIRMED_PRIVATE_TRANSFER && h != null) {
            byte[] answer = h.confirmedRequest(source, invokeId, service, in);
            if (answer != null)
                sendPdu(source, answer);
            return;
        }
        if (service != SERVICE_CONFIRMED_PRIVATE_TRANSFER) {
            // A Reject-PDU (type 6) tells the requester there is no handler for this service.
            sendPdu(source, new byte[]{0x60, (byte) invokeId, (byte) BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE.getValue()});
            return;
        }
        // The ComplexACK (type 3) echoes the invoke id, the service choice, this layer's vendor id
        // and the service number. It is sent even when no consumer took the transfer.
        int serviceNumber = dispatchPrivateTransfer(source, in);
        ASNBuffer ack = new ASNBuffer(16);
        ack.writeByte(0x30);
        ack.writeByte(invokeId);
        ack.writeByte(SERVICE_CONFIRMED_PRIVATE_TRANSFER);
        ack.encodeUnsigned(0, vendorId);
        ack.encodeUnsigned(1, serviceNumber);
        netLayer.sendApdu(source, ack.getData(), false);
    }

    /** Hands [2] service parameters to the consumer of the service number, if any. */
    private int dispatchPrivateTransfer(BACnetAddress source, ASNBuffer in) throws CommException {
        // The vendor id is read and not compared, so a transfer is dispatched by its service
        // number whatever vendor it names.
        in.decodeUnsigned(0); // vendor id
        int serviceNumber = in.decodeUnsigned(1);
        // A transfer without a [2] block gives its consumer an empty parameter buffer.
        ASNBuffer params = new ASNBuffer(0);
        if (in.isOpen(2)) {
            in.decodeOpen(2);
            params = in.extractUntilClose(2);
        }
        // When no consumer is registered for the number, the parameters are discarded, but the
        // number is still returned for the acknowledgement.
        IPTServiceConsumer consumer = device.getConsumer(serviceNumber);
        if (consumer != null)
            consumer.process(new BACnetPacket(source, serviceNumber, params));
        return serviceNumber;
    }

    private void sendPdu(BACnetAddress dest, byte[] apdu) throws CommException {
        netLayer.sendApdu(dest, apdu, false);
    }
}
