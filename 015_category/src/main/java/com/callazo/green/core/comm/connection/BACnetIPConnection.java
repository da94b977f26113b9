package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceImpl;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * A BACnet/IP connection: a protocol stack on a UDP socket and a client service on it. The local
 * address and the broadcast address are settings (for tests both are loopback addresses).
 */
public class BACnetIPConnection extends Connection {
    private final int networkNumber;
    private final BACnetProtocol protocol;
    private final ServiceImpl clientService;

    /**
     * The request processor of the service: the BACnet client processor of this stack. A device a
     * request goes to is first bound to the address the database gives it (see
     * RPUtility.bindFromDatabase), as the command line's direct reads do.
     */
    private final class Processor extends BACnetClientRequestProcessor implements RequestProcessor {
        private Processor(BACnetProtocol protocol) {
            super(protocol);
        }

        @Override
        public void processRequest(CJServiceRequest request) throws CommException {
            Object args = request.getArgs();
            if (args instanceof List && !((List<?>) args).isEmpty())
                args = ((List<?>) args).get(0);
            if (args instanceof BACnetContainer && ((BACnetContainer) args).getDevid() != null) {
                try {
                    RPUtility.bindFromDatabase(BACnetIPConnection.this, BACnet.stringToInt(((BACnetContainer) args).getDevid()));
                } catch (CJException | RuntimeException e) {
                    // a device the database can't bind is asked for with Who-Is
                }
            }
            super.processRequest(request);
        }
    }

    public BACnetIPConnection(String name, String connectionPath, int networkNumber, int deviceInstance, int vendorId,
                              InetSocketAddress bindAddress, InetSocketAddress broadcastAddress) {
        super(name, connectionPath, ConnectionType.BACNET_IP);
        this.networkNumber = networkNumber;
        this.protocol = new BACnetProtocol(deviceInstance, vendorId, bindAddress, broadcastAddress);
        this.clientService = new ServiceImpl(name, new Processor(protocol), 4);
    }

    public BACnetProtocol getProtocol() {
        return protocol;
    }

    /** This connection's own BACnet address: its network number and the stack's BACnet/IP MAC (IP address and port). */
    public BACnetAddress getMyAddress() {
        return new BACnetAddress(networkNumber, protocol.getNetLayer().getLocalMac());
    }

    @Override
    public ServiceImpl getClientService() {
        return clientService;
    }

    @Override
    public int getBACnetSystemNetworkNumber() {
        return networkNumber;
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
