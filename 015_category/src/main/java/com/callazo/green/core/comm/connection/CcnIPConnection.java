package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.ccn.CcnClientRequestProcessor;
import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceImpl;

import java.net.InetSocketAddress;

/**
 * A CCN/IP connection: a TCP connection to a CCN gateway (see CcnClientRequestProcessor) and a
 * client service whose request processor carries the requests to the gateway's devices. Where the
 * gateway listens and the server's own element number on CCN are settings (see ConnectionStarter).
 */
public class CcnIPConnection extends Connection {
    private final Processor processor;
    private final ServiceImpl clientService;

    /**
     * The request processor of the service: the CCN client of this connection. CCN requests are
     * made through CcnServiceHelper and CcnDiscoveryHelper on it, not queued as service requests.
     */
    private static final class Processor extends CcnClientRequestProcessor implements RequestProcessor {
        private Processor(InetSocketAddress gateway, int myElement) {
            super(gateway, myElement);
        }

        @Override
        public void processRequest(CJServiceRequest request) throws Exception {
            throw new CJServiceException("CCN requests are made through the CCN helpers, not queued: " + request);
        }
    }

    public CcnIPConnection(String name, String connectionPath, InetSocketAddress gateway, int myElement) {
        super(name, connectionPath, ConnectionType.CCN_IP);
        this.processor = new Processor(gateway, myElement);
        this.clientService = new ServiceImpl(name, processor, 1);
    }

    /** The CCN client of the connection. */
    public CcnClientRequestProcessor getRequestProcessor() {
        return processor;
    }

    @Override
    public ServiceImpl getClientService() {
        return clientService;
    }

    /** A CCN/IP connection is on no BACnet network. */
    @Override
    public int getBACnetSystemNetworkNumber() {
        return 0;
    }

    @Override
    public void connect() throws ConnectionException {
        state = CONNECTING;
        try {
            processor.open();
            state = CONNECTED;
        } catch (CJException e) {
            state = DISCONNECTED;
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    @Override
    public void disconnect() {
        processor.close();
        state = DISCONNECTED;
    }
}
