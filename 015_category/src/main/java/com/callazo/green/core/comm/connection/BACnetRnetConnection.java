package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkRnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceImpl;

import java.net.InetSocketAddress;

/**
 * A BACnet connection over an RNet link: a protocol stack on the RNet data link (see
 * BACnetDataLinkRnet) to the link's address, and a client service on it. Its network is the one
 * the link is set to (see RnetUtility.rnetHere).
 */
public class BACnetRnetConnection extends Connection {
    private final BACnetDataLinkRnet dataLink;
    private final BACnetProtocol protocol;
    private final ServiceImpl clientService;

    /** The request processor of the service: the BACnet client processor of this stack. */
    private static final class Processor extends BACnetClientRequestProcessor implements RequestProcessor {
        private Processor(BACnetProtocol protocol) {
            super(protocol);
        }
    }

    /**
     * @param linkAddress where the RNet link listens
     * @param mac         this station's MAC address on RNet
     */
    public BACnetRnetConnection(String name, String connectionPath, int deviceInstance, int vendorId, InetSocketAddress linkAddress, int mac) {
        super(name, connectionPath, ConnectionType.BACNET_RNET);
        AddressBindingTable table = new AddressBindingTable();
        dataLink = BACnetDataLinkRnet.create(linkAddress, mac, table);
        protocol = new BACnetProtocol(new BACnetDevice(deviceInstance, table), vendorId, dataLink.getNetLayer(), dataLink);
        clientService = new ServiceImpl(name, new Processor(protocol), 4);
    }

    public BACnetProtocol getProtocol() {
        return protocol;
    }

    public BACnetDataLinkRnet getDataLink() {
        return dataLink;
    }

    @Override
    public ServiceImpl getClientService() {
        return clientService;
    }

    /** The RNet network the link is set to; -1 while none is. */
    @Override
    public int getBACnetSystemNetworkNumber() {
        return dataLink.getNetwork();
    }

    @Override
    public void connect() throws ConnectionException {
        state = CONNECTING;
        try {
            protocol.start();
            state = CONNECTED;
        } catch (CommException e) {
            state = DISCONNECTED;
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    @Override
    public void disconnect() {
        protocol.stop();
        clientService.shutdown();
        state = DISCONNECTED;
    }
}
