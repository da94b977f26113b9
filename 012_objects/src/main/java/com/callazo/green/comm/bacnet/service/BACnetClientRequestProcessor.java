package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAppLayer;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.List;

/**
 * Carries out the queued BACnet client requests (see {@link BACnetServiceRequest} for the types)
 * on one protocol stack. A failure is thrown; the service framework records it on the request.
 */
public class BACnetClientRequestProcessor {
    private final BACnetProtocol protocol;
    private final BACnetClientHelper clientHelper;

    public BACnetClientRequestProcessor(BACnetProtocol protocol) {
        this.protocol = protocol;
        this.clientHelper = new BACnetClientHelper(protocol);
    }

    public BACnetProtocol getProtocol() {
        return protocol;
    }

    public BACnetClientHelper getClientHelper() {
        return clientHelper;
    }

    public void processRequest(CJServiceRequest request) throws CommException {
        switch (request.getRequestType()) {
            case BACnetServiceRequest.READ_PROPERTY:
                readProperty((BACnetPropertyContainer) request.getArgs());
                break;
            case BACnetServiceRequest.WRITE_PROPERTY:
                writeProperty((BACnetPropertyContainer) request.getArgs());
                break;
            case BACnetServiceRequest.READ_PROPERTY_MULTIPLE:
                readPropertyMultiple((List<?>) request.getArgs());
                break;
            case BACnetServiceRequest.WRITE_PROPERTY_MULTIPLE:
                writePropertyMultiple((List<?>) request.getArgs());
                break;
            default:
                throw new CommException("Unsupported BACnet request type " + request.getRequestType(), 255);
        }
    }

    private BACnetAddress addressOf(BACnetContainer c) throws CommException {
        return clientHelper.resolve(BACnet.stringToInt(c.getDevid()));
    }

    private void readProperty(BACnetPropertyContainer c) throws CommException {
        ASNBuffer data = new ASNBuffer(16);
        data.encodeObjectId(0, BACnet.stringToInt(c.getObjid()));
        data.encodeEnumerated(1, c.getPropid());
        if (c.getIndex() >= 0)
            data.encodeUnsigned(2, c.getIndex());
        ASNBuffer ack = protocol.getAppLayer().sendConfirmed(addressOf(c), BACnetAppLayer.SERVICE_READ_PROPERTY, data);
        ack.decodeObjectId(0);
        ack.decodeEnumerated(1);
        if (ack.isContext(2))
            ack.decodeUnsigned(2);
        ack.decodeOpen(3);
        c.setBuffer(ack.extractUntilClose(3));
    }

    private static void encodeValue(ASNBuffer data, int ctx, BACnetPropertyContainer c) {
        data.encodeOpen(ctx);
        if (c.getBuffer() != null)
            data.writeBytes(c.getBuffer().getData());
        data.encodeClose(ctx);
    }

    private void writeProperty(BACnetPropertyContainer c) throws CommException {
        ASNBuffer data = new ASNBuffer(32);
        data.encodeObjectId(0, BACnet.stringToInt(c.getObjid()));
        data.encodeEnumerated(1, c.getPropid());
        if (c.getIndex() >= 0)
            data.encodeUnsigned(2, c.getIndex());
        encodeValue(data, 3, c);
        if (c.getPriority() >= 1)
            data.encodeUnsigned(4, c.getPriority());
        protocol.getAppLayer().sendConfirmed(addressOf(c), BACnetAppLayer.SERVICE_WRITE_PROPERTY, data);
    }

    private void readPropertyMultiple(List<?> containers) throws CommException {
        if (containers.isEmpty())
            throw new CommException("Nothing to read", 255);
        ASNBuffer data = new ASNBuffer(64);
        for (Object o : containers) {
            BACnetMultiplePropertyContainer c = (BACnetMultiplePropertyContainer) o;
            data.encodeObjectId(0, BACnet.stringToInt(c.getObjid()));
            data.encodeOpen(1);
            for (BACnetMultiplePropertyContainer.PropertyData pd : c.getProperties()) {
                data.encodeEnumerated(0, pd.getPropid());
                if (pd.getIndex() >= 0)
                    data.encodeUnsigned(1, pd.getIndex());
            }
            data.encodeClose(1);
        }
        BACnetMultiplePropertyContainer first = (BACnetMultiplePropertyContainer) containers.get(0);
        first.setBuffer(protocol.getAppLayer().sendConfirmed(addressOf(first), BACnetAppLayer.SERVICE_READ_PROPERTY_MULTIPLE, data));
    }

    private void writePropertyMultiple(List<?> containers) throws CommException {
        if (containers.isEmpty())
            throw new CommException("Nothing to write", 255);
        ASNBuffer data = new ASNBuffer(64);
        for (Object o : containers) {
            BACnetObjectPropertyContainer c = (BACnetObjectPropertyContainer) o;
            data.encodeObjectId(0, BACnet.stringToInt(c.getObjid()));
            data.encodeOpen(1);
            for (BACnetPropertyContainer pc : c.getValuePairs()) {
                data.encodeEnumerated(0, pc.getPropid());
                if (pc.getIndex() >= 0)
                    data.encodeUnsigned(1, pc.getIndex());
                encodeValue(data, 2, pc);
                if (pc.getPriority() >= 1)
                    data.encodeUnsigned(3, pc.getPriority());
            }
            data.encodeClose(1);
        }
        BACnetObjectPropertyContainer first = (BACnetObjectPropertyContainer) containers.get(0);
        protocol.getAppLayer().sendConfirmed(addressOf(first), BACnetAppLayer.SERVICE_WRITE_PROPERTY_MULTIPLE, data);
    }
}
