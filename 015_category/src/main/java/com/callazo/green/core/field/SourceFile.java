package com.callazo.green.core.field;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

/**
 * A file the server keeps in a BACnet device as a file object (object type 10) of a fixed
 * instance; its contents are read with AtomicReadFile.
 */
public abstract class SourceFile {
    /** The BACnet object type of files. */
    static final int FILE_OBJECT_TYPE = 10;

    protected final CoreHWDevice device;
    /** The contents last uploaded; empty before the first upload. */
    protected byte[] contents = new byte[0];

    protected SourceFile(CoreHWDevice device) {
        this.device = device;
    }

    /** The device's index file (file object 94). */
    public static IndexSourceFile createIndexSourceFile(CoreHWDevice device) {
        return new IndexSourceFile(device);
    }

    /** The instance of the file object in the device. */
    protected abstract int getFileInstance();

    /**
     * Reads the file's contents from the device.
     * @param reporter   told of the upload; may be null
     * @param connection the connection to use; null for the device's own (opened and let go here)
     * @throws CJException when the device can't be reached or has no such file
     */
    public void uploadFileContents(ProgressReporter reporter, Connection connection) throws CJException {
        ConnectionSession session = null;
        if (connection == null) {
            session = ConnectionManager.connectTo(device);
            connection = session.getConnection();
        }
        try {
            if (reporter != null)
                reporter.beginOperation("upload file " + getFileInstance() + " of " + device);
            int devid = RPUtility.parseObjectId(device.getDeviceId());
            if (device.hasAttribute(CoreNode.MAC_ADDRESS))
                StaticBindingUtility.addBindingIfNecessary(connection, device);
            contents = RPUtility.processorOf(connection).getClientHelper().readFile(devid,
                    BACnet.makeObjid(FILE_OBJECT_TYPE, getFileInstance()));
            if (reporter != null)
                reporter.operationComplete();
        } catch (CommException e) {
            throw new CJException("Could not read file " + getFileInstance() + " of " + device + ": " + e.getMessage(), e);
        } finally {
            if (session != null)
                session.disconnect();
        }
    }
}
