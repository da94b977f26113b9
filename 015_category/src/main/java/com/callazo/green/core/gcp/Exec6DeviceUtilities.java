package com.callazo.green.core.gcp;

import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.field.ProgressReporter;

/**
 * Device operations on an Exec 6 device, which sits on CMnet. The server's connections carry
 * BACnet and CCN; a CMnet device can't be reached over them.
 */
public class Exec6DeviceUtilities {
    private final Connection connection;
    private final ProgressReporter reporter;

    public Exec6DeviceUtilities(Connection connection, ProgressReporter reporter) {
        this.connection = connection;
        this.reporter = reporter;
    }

    /**
     * Resets the device at the CMnet address.
     * @throws ConnectionException always: no connection kind of the server reaches CMnet devices
     */
    public void zapModule(CmnetAddressInfo address) throws ConnectionException {
        reporter.beginOperation("zap " + address);
        throw new ConnectionException("The CMnet device " + address + " can't be reached over the connection " + connection.getName());
    }
}
