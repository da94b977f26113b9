package com.callazo.stubs.serialdevice;

import java.io.File;

/**
 * Runs the serial device stand-in (see SerialDeviceStandIn): SerialDeviceMain &lt;port&gt; &lt;data file&gt;.
 */
public class SerialDeviceMain {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: SerialDeviceMain <port> <data file>");
            System.exit(2);
        }
        SerialDeviceStandIn device = new SerialDeviceStandIn(Integer.parseInt(args[0]), new File(args[1]));
        device.start();
        System.out.println("serial device stand-in listening on 127.0.0.1:" + device.getPort());
        Thread.currentThread().join();
    }
}
