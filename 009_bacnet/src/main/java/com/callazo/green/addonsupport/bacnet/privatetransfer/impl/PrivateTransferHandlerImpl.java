/*
 * Builds BACnet private-transfer requests whose payload is one octet string of packed 4-byte
 * big-endian object identifiers. It sends them through the shared Context and parses the
 * octet-string replies into BACnetObjectIdentifier lists. The wildcard request uses service number
 * 9 and the remote request uses 11. Incoming transfers with service number 12 are parsed by the
 * same reply parser as confirmed remote replies. CommExceptions are rethrown as BACnetException
 * with the same message and cause, except inside the registered consumer, which ignores them.
 */
package com.callazo.green.addonsupport.bacnet.privatetransfer.impl;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;
import com.callazo.green.addonsupport.bacnet.privatetransfer.PrivateTransferHandler;
import com.callazo.green.addonsupport.bacnet.privatetransfer.RemoteDiscoveryHandler;
import com.callazo.green.addonsupport.bacnet.privatetransfer.RemoteDiscoveryResponse;
import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;

import java.util.ArrayList;
import java.util.List;

public class PrivateTransferHandlerImpl implements PrivateTransferHandler {
    private final Context context;

    public PrivateTransferHandlerImpl(Context context) {
        this.context = context;
    }

    /**
     * Asks one device for every identifier of the given object type by sending the type combined
     * with CommUtility.WILDCARD_INSTANCE. The reply is a count byte, one skipped byte, then count
     * 4-byte big-endian identifiers. For example a count of 2 followed by 8 bytes yields a list of
     * two identifiers in the order received, and a count of 0 yields an empty list.
     */
    @Override
    public List<BACnetObjectIdentifier> sendAirflowDiscovery(BACnetDevice device, short objType) throws BACnetException {
        try {
            ASNBuffer buf = new ASNBuffer(500);
            int constructedWildId;
            ASNBuffer tmp_buf = new ASNBuffer(4);
            // create a pt request
            constructedWildId = CommUtility.makeObjid(objType, CommUtility.WILDCARD_INSTANCE);
            tmp_buf.writeBytesFromLong(constructedWildId, 4, Buffer.Endian.Big);
            // wrap it in the octet string
            buf.encodeOctetString(-1, tmp_buf.getData(), 4);

            // The request goes to the device's own object identifier with service number 9, and
            // the returned buffer is read at once as the reply payload.
            ASNBuffer buffer = context.sendConfirmedPrivateTransfer(device.getDeviceIdentifier().getObjectId(), 9, buf);
            buffer.decodeOctetStringOpen(-1);
            int count = buffer.readByte();
            buffer.readByte();

            List<BACnetObjectIdentifier> objIds = new ArrayList<>(count);
            for (int i=0;i<count;i++){
                objIds.add(new BACnetObjectIdentifier((int)buffer.readSignedBytesIntoLong(4, Buffer.Endian.Big)));
            }

            return objIds;
        } catch (CommException e) {
            throw new BACnetException(e.getMessage(), e);
        }
    }

    @Override
    public List<BACnetObjectIdentifier> sendAirflowDiscovery(BACnetDevice device, ObjectType objType) throws BACnetException {
        return sendAirflowDiscovery(device, objType.getNumber());
    }

    /**
     * Sends a 12-byte payload of lastObjectFound, asDevice and asObject, in that order, to the
     * device lastDeviceFound with service number 11. tmp_buf is sized 20, but the explicit length
     * 12 limits the octet string to the written bytes. When confirmed is false nothing is awaited
     * and null is returned, so callers of that form must not use the result.
     */
    @Override
    public RemoteDiscoveryResponse sendRemoteAirflowDiscovery(BACnetObjectIdentifier asDevice, BACnetObjectIdentifier asObject, BACnetObjectIdentifier lastDeviceFound, BACnetObjectIdentifier lastObjectFound, boolean confirmed) throws BACnetException {
        try {
            ASNBuffer buf = new ASNBuffer(500);
            ASNBuffer tmp_buf = new ASNBuffer(20);
            tmp_buf.writeBytesFromLong(lastObjectFound.getObjectId(), 4, Buffer.Endian.Big);
            tmp_buf.writeBytesFromLong(asDevice.getObjectId(), 4, Buffer.Endian.Big);
            tmp_buf.writeBytesFromLong(asObject.getObjectId(), 4, Buffer.Endian.Big);

            // wrap it in the octet string
            buf.encodeOctetString(-1, tmp_buf.getData(), 12);

            if (confirmed) {
                ASNBuffer buffer = context.sendConfirmedPrivateTransfer(lastDeviceFound.getObjectId(), 11, buf);
                return processRemoteDiscoveryResponse(buffer);
            }
            else {
                context.sendUnconfirmedPrivateTransfer(lastDeviceFound.getObjectId(), 11, buf);
                return null;
            }
        } catch (CommException e) {
            throw new BACnetException(e.getMessage(), e);
        }
    }

    /**
     * Parses an octet string laid out as a count byte, one skipped byte, three fixed 4-byte
     * big-endian identifiers, then count further identifiers. For a count of 3 the payload is 2 +
     * 12 + 12 = 26 bytes. Confirmed replies and incoming service-12 packets both go through here,
     * so both must follow this layout.
     */
    private RemoteDiscoveryResponse processRemoteDiscoveryResponse(ASNBuffer buf) throws CommException {
        buf.decodeOctetStringOpen(-1);
        int count = buf.readByte();
        buf.readByte();

        int airsourcedevid = (int)buf.readSignedBytesIntoLong(4, Buffer.Endian.Big);
        int airsourceobjid = (int)buf.readSignedBytesIntoLong(4, Buffer.Endian.Big);
        int airFlowdevid = (int)buf.readSignedBytesIntoLong(4, Buffer.Endian.Big);
        List<BACnetObjectIdentifier> objIds = new ArrayList<>(count);
        for (int i=0;i<count;i++){
            objIds.add(new BACnetObjectIdentifier((int)buf.readSignedBytesIntoLong(4, Buffer.Endian.Big)));
        }

        return new RemoteDiscoveryResponse(new  BACnetObjectIdentifier(airsourcedevid), new BACnetObjectIdentifier(airsourceobjid),
                new BACnetObjectIdentifier(airFlowdevid), objIds);
    }

    @Override
    public void registerRemoteAirflowDiscoveryHandler(RemoteDiscoveryHandler handler) {
        context.registerPrivateTransferConsumer(new IPTServiceConsumer(){

            @Override
            public void process(BACnetPacket packet) {
                try {
                    // A payload that fails to parse raises CommException, which is ignored, so the
                    // handler is simply not called for that packet.
                    handler.handle(processRemoteDiscoveryResponse(packet.getAsnBuffer()));
                } catch (CommException ignored) {
                }
            }

            @Override
            public boolean useDeadList() {
                return false;
            }

            // Ties this consumer to service number 12, distinct from the 9 and 11 that this class
            // sends.
            @Override
            public int getServiceNumber() {
                return 12;
            }
        });
    }
}
