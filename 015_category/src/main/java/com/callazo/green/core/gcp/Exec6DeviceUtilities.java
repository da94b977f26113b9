package com.callazo.green.core.gcp;

import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreNode;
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

    /**
     * Downloads the memory of the node's CMnet device.
     * @throws ConnectionException always: no connection kind of the server reaches CMnet devices
     */
    public void downloadMemory(CoreNode node) throws ConnectionException {
        reporter.beginOperation("memory download of " + node);
        throw unreachable(node);
    }

    /**
     * Ends the memory download of the node's CMnet device.
     * @throws ConnectionException always, as downloadMemory
     */
    public void downloadMemoryEnd(CoreNode node) throws ConnectionException {
        throw unreachable(node);
    }

    /**
     * Downloads the parameters of the node's equipment to its CMnet device.
     * @throws ConnectionException always, as downloadMemory
     */
    public void downloadEquipmentParameters(CoreNode node) throws ConnectionException {
        reporter.beginOperation("parameter download of " + node);
        throw unreachable(node);
    }

    private ConnectionException unreachable(CoreNode node) {
        return new ConnectionException("The CMnet device of " + node + " can't be reached over the connection " + connection.getName());
    }
}
