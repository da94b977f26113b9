package com.callazo.stubs.ccngateway;

import java.io.File;

/**
 * Runs the CCN gateway stand-in (see CcnGatewayStandIn): CcnGatewayMain &lt;port&gt; &lt;data file&gt;.
 */
public class CcnGatewayMain {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: CcnGatewayMain <port> <data file>");
            System.exit(2);
        }
        CcnGatewayStandIn gateway = new CcnGatewayStandIn(Integer.parseInt(args[0]), new File(args[1]));
        gateway.start();
        System.out.println("CCN gateway stand-in listening on 127.0.0.1:" + gateway.getPort());
        Thread.currentThread().join();
    }
}
