package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.net.InetSocketAddress;

/**
 * A CCN client of its own, apart from the server's connections (its own connection to a CCN
 * gateway), for the test pages: the module status of the CCN device at a bus and element, read
 * from its device table through the gateway. The gateway is "host:port"; the answers are text and
 * a failure is told in the text. Work on CCN is a licensed feature (Feature.CcnProtocol): without
 * the licence nothing is asked.
 */
public class SimpleCcnApp {
    private final String serverAddress;
    private final String gatewayAddress;
    private final int myElement;

    /**
     * @param serverAddress  the server the request is made for (shown in the answers)
     * @param gatewayAddress where the CCN gateway listens, "host:port"
     * @param myElement      the element number this client takes on CCN
     */
    public SimpleCcnApp(String serverAddress, String gatewayAddress, int myElement) {
        this.serverAddress = serverAddress;
        this.gatewayAddress = gatewayAddress;
        this.myElement = myElement;
    }

    private InetSocketAddress gateway() throws CJException {
        String text = gatewayAddress == null ? "" : gatewayAddress.trim();
        int colon = text.lastIndexOf(':');
        try {
            if (colon > 0)
                return new InetSocketAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1).trim()));
        } catch (IllegalArgumentException e) {
            // told below
        }
        throw new CJException("The CCN gateway address is no host:port: " + gatewayAddress);
    }

    /** The module status of the CCN device at the bus and element. */
    public String executeModstat(int bus, int element) {
        CcnClientRequestProcessor client = null;
        try {
            if (!com.callazo.green.common.Feature.CcnProtocol.isSupported())
                throw new CJException("the CCN protocol is not licensed");
            client = new CcnClientRequestProcessor(gateway(), myElement);
            client.open();
            return new CcnDiscoveryHelper(client).readDeviceTable(bus, element).modstat();
        } catch (CJException e) {
            return "No module status from CCN device (" + bus + "," + element + ") through the gateway at " + gatewayAddress
                    + " for " + serverAddress + ": " + e.getMessage() + "\r\n";
        } finally {
            if (client != null)
                client.close();
        }
    }
}
