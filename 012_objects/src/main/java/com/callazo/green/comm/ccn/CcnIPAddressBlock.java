package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

/**
 * The IP addresses CCN tables hold (as "host:port").
 */
public final class CcnIPAddressBlock {
    private CcnIPAddressBlock() {
    }

    /** An IP address and port. */
    public static final class CcnIPAddress {
        private final String host;
        private final int port;

        public CcnIPAddress(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        @Override
        public String toString() {
            return host + ":" + port;
        }
    }

    /** @throws CJException when the text is no "host:port" */
    public static CcnIPAddress parse(String text) throws CJException {
        int colon = text.lastIndexOf(':');
        try {
            // With no colon, colon is -1 and substring throws; a port that is no integer throws
            // NumberFormatException; both are caught and become the CJException below.
            return new CcnIPAddress(text.substring(0, colon).trim(), Integer.parseInt(text.substring(colon + 1).trim()));
        } catch (RuntimeException e) {
            throw new CJException("\"" + text + "\" is no IP address and port");
        }
    }
}
