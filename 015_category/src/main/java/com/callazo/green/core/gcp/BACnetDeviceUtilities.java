package com.callazo.green.core.gcp;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BBMDHelper;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.BBMDSetup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.download.DownloadTaskException;
import com.callazo.green.core.field.IndexSourceFile;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.field.ProgressReporter;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Device operations on a BACnet device over a connection: restarting it with ReinitializeDevice.
 * The device is addressed by its device id; a device with a MAC address in the database is bound
 * to it first, others are looked for with Who-Is.
 */
public class BACnetDeviceUtilities {
    /** ReinitializeDevice states. */
    static final int COLD_START = 0;
    static final int WARM_START = 1;

    protected final Connection connection;

    protected BACnetDeviceUtilities(Connection connection) {
        this.connection = connection;
    }

    /** The utilities for the device: Mpx utilities for a device reached the Mpx way. */
    public static BACnetDeviceUtilities createUtility(Connection connection, CoreHWDevice device) {
        return device.isAccessTypeMpx() ? new MpxDeviceUtilities(connection) : new BACnetDeviceUtilities(connection);
    }

    /** Cold-starts the device (its programs start from their initial state). */
    public void coldStartModule(CoreHWDevice device, String password) throws ConnectionException {
        reinitialize(device, COLD_START, password);
    }

    /** Warm-starts the device (its programs go on from their stored state). */
    public void warmStartModule(CoreHWDevice device, String password) throws ConnectionException {
        reinitialize(device, WARM_START, password);
    }

    private void reinitialize(CoreHWDevice device, int state, String password) throws ConnectionException {
        try {
            int devid = RPUtility.parseObjectId(device.getDeviceId());
            if (device.hasAttribute(CoreNode.MAC_ADDRESS))
                StaticBindingUtility.addBindingIfNecessary(connection, device);
            RPUtility.processorOf(connection).getClientHelper().reinitializeDevice(devid, state, password);
        } catch (CommException e) {
            throw new ConnectionException("Reinitialize of " + device + " failed: " + e.getMessage(), e);
        } catch (CJException e) {
            throw new ConnectionException("Reinitialize of " + device + " failed: " + e.getMessage(), e);
        }
    }

    // ---- downloads

    private static final int FILE_TYPE = 10;
    private static final int SERVICE_ATOMIC_WRITE_FILE = 7;
    private static final short PROP_FILE_SIZE = 42;
    private static final short PRESENT_VALUE = 85;
    /** Octets sent in one AtomicWriteFile request; the request fits the smallest usual APDU of 480. */
    private static final int WRITE_FILE_CHUNK = 400;
    private static final NodeAttribute OBJECT_ID = NodeAttribute.lookup("objectid");
    private static final NodeAttribute PROP_ID = NodeAttribute.lookup("propid");

    private static CoreHWDevice deviceOf(CoreNode node) throws CJException {
        CoreNode device = node.findMyControlDevice();
        if (!(device instanceof CoreHWDevice))
            throw new CoreNotFoundException("No device for " + node.getPath());
        return (CoreHWDevice) device;
    }

    /**
     * Downloads the memory of the node's device: as downloadMemoryNoFirmware, unless the device is
     * marked for a firmware download (its memory download timestamp -1, see zap), which fails: this
     * server holds no firmware images.
     * @param reporter told of the steps; may be null
     */
    public void downloadMemory(CoreNode node, ProgressReporter reporter) throws CJException {
        CoreHWDevice device = deviceOf(node);
        if (device.getAttribute(CoreNode.MEMORY_DOWNLOAD_TIMESTAMP, "").trim().equals("-1"))
            throw new DownloadTaskException(device + " is marked for a firmware download, and this server holds no firmware images");
        downloadMemory(device, reporter == null ? new NoOpProgressReporter() : reporter);
    }

    /**
     * Downloads the memory of the node's device without its firmware: its index file made from the
     * database (see SourceFileHelper) into its file object 94, then the parameters of each of its
     * equipment; it is then marked as downloaded (its memory download timestamp set, its download
     * marks cleared).
     */
    public void downloadMemoryNoFirmware(CoreNode node) throws CJException {
        downloadMemory(deviceOf(node), new NoOpProgressReporter());
    }

    private void downloadMemory(CoreHWDevice device, ProgressReporter reporter) throws CJException {
        List<CoreEquipmentNode> equipment = device.getEquipment();
        reporter.addOperations(1 + equipment.size());
        reporter.beginOperation("index file of " + device);
        SourceFileHelper helper = new SourceFileHelper(device);
        try {
            helper.saveIndexFileToDisk();
        } catch (MpxException e) {
            throw new DownloadTaskException(e.getMessage(), e);
        }
        byte[] index;
        try {
            index = Files.readAllBytes(helper.getIndexFile().toPath());
        } catch (IOException e) {
            throw new DownloadTaskException("The index file of " + device + " can't be read: " + e.getMessage(), e);
        }
        writeFile(device, BACnet.makeObjid(FILE_TYPE, IndexSourceFile.FILE_INSTANCE), index);
        reporter.operationComplete();
        for (CoreEquipmentNode eq : equipment) {
            reporter.beginOperation("parameters of " + eq);
            downloadEquipmentParameters(eq);
            reporter.operationComplete();
        }
        device.setAttribute(CoreNode.MEMORY_DOWNLOAD_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        CoreDatabaseServer.removeNode(device.getPath() + "/~downloadneeded");
        CoreDatabaseServer.removeNode(device.getPath() + "/~downloadtasks");
    }

    /**
     * Replaces the contents of the device's file object: its File_Size is written 0, then the
     * contents are written by AtomicWriteFile with stream access.
     */
    private void writeFile(CoreHWDevice device, int fileObjid, byte[] contents) throws CJException {
        int devid = RPUtility.parseObjectId(device.getDeviceId());
        if (device.hasAttribute(CoreNode.MAC_ADDRESS))
            StaticBindingUtility.addBindingIfNecessary(connection, device);
        String file = FILE_TYPE + ":" + (fileObjid & 0x3FFFFF);
        ASNBuffer size = new ASNBuffer(8);
        size.encodeUnsigned(-1, 0);
        RPUtility.writeProperty(connection, device.getDeviceId(), file, PROP_FILE_SIZE, -1, size, -1);
        BACnetClientRequestProcessor processor = RPUtility.processorOf(connection);
        try {
            int start = 0;
            do {
                int length = Math.min(WRITE_FILE_CHUNK, contents.length - start);
                byte[] chunk = new byte[length];
                System.arraycopy(contents, start, chunk, 0, length);
                ASNBuffer data = new ASNBuffer(length + 16);
                data.encodeObjectId(-1, fileObjid);
                data.encodeOpen(0);
                data.encodeInteger(-1, start);
                data.encodeOctetString(-1, chunk, length);
                data.encodeClose(0);
                processor.getProtocol().getAppLayer().sendConfirmed(processor.getClientHelper().resolve(devid), SERVICE_ATOMIC_WRITE_FILE, data);
                start += length;
            } while (start < contents.length);
        } catch (CommException e) {
            throw new DownloadTaskException("Writing file " + file + " of " + device + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the database values of the equipment's parameters to its controlling device: each
     * node below the equipment (not below equipment nested in it) that names a BACnet object in
     * "~objectid" (and a property in "~propid", default present value) is written, in the data
     * type the device holds the property in.
     */
    public void downloadEquipmentParameters(CoreEquipmentNode equipment) throws CJException {
        CoreHWDevice device = deviceOf(equipment);
        List<CoreNode> parameters = new ArrayList<CoreNode>();
        collectParameters(equipment, parameters);
        for (CoreNode node : parameters) {
            String objid = node.getAttribute(OBJECT_ID, "").trim();
            short propid = (short) node.getIntAttribute(PROP_ID, PRESENT_VALUE);
            ASNBuffer field = RPUtility.readProperty(connection, device.getDeviceId(), objid, propid, -1);
            RPUtility.writeProperty(connection, device.getDeviceId(), objid, propid, -1,
                    encodeLike(field, node.getValueString().trim(), node), -1);
        }
    }

    private static void collectParameters(CoreNode node, List<CoreNode> parameters) {
        for (CoreNode child : node.getChildren()) {
            if (child instanceof CoreEquipmentNode)
                continue;
            if (!child.getAttribute(OBJECT_ID, "").trim().isEmpty())
                parameters.add(child);
            collectParameters(child, parameters);
        }
    }

    /** The value encoded with the application tag the field value has. */
    private static ASNBuffer encodeLike(ASNBuffer field, String value, CoreNode node) throws CJException {
        ASNBuffer out = new ASNBuffer(value.length() + 8);
        try {
            field.peekTag();
            if (field.isContextTag())
                throw new DownloadTaskException(node.getPath() + ": the device holds no simple value there");
            switch (field.getTagType()) {
                case 1:
                    out.encodeBoolean(-1, value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("active"));
                    break;
                case 2:
                    out.encodeUnsignedAsLong(-1, Long.parseLong(value));
                    break;
                case 3:
                    out.encodeInteger(-1, Integer.parseInt(value));
                    break;
                case 4:
                    out.encodeReal(-1, Float.parseFloat(value));
                    break;
                case 5:
                    out.encodeDouble(-1, Double.parseDouble(value));
                    break;
                case 7:
                    out.encodeCharacterString(-1, value, (byte) 0);
                    break;
                case 9:
                    out.encodeEnumerated(-1, Integer.parseInt(value));
                    break;
                default:
                    throw new DownloadTaskException(node.getPath() + ": the device holds the value in a type (tag "
                            + field.getTagType() + ") the download does not write");
            }
        } catch (NumberFormatException e) {
            throw new DownloadTaskException(node.getPath() + ": the database value \"" + value + "\" is no number");
        } catch (CommException e) {
            throw new DownloadTaskException(node.getPath() + ": " + e.getMessage(), e);
        }
        return out;
    }

    /**
     * Keeps the parameter values changed in the field before a download writes over them: the
     * parameters of the node's device's equipment whose field value differs are set to it in the
     * database (locked ones keep their database value, see ParameterUpload).
     */
    public void preserveBAVParameterHistory(CoreNode node) throws CJException {
        for (CoreEquipmentNode eq : deviceOf(node).getEquipment())
            ParameterUpload.uploadParametersManually(eq, false, false);
    }

    /**
     * Writes the broadcast distribution table of the device's network (see BBMDSetup) into the
     * device when it is a BBMD of it.
     * @return false when the device is no BBMD (nothing is written)
     */
    public boolean downloadBBMDTable(CoreHWDevice device) throws CJException {
        if (!device.getBooleanAttribute(CoreNode.BBMD_ROUTER))
            return false;
        int network = -1;
        for (CoreNode node = device.getParent(); node != null && network < 0; node = node.getParent())
            network = node.getIntAttribute(CoreNode.NETWORK_NUMBER);
        CoreDataSession session = CoreDataSession.open();
        try {
            List<BACnetAddress> table = new ArrayList<BACnetAddress>();
            byte[] allOnes = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
            for (String address : BBMDSetup.updateBBMDStatus(session, network).getAddresses())
                table.add(new BACnetAddress(0, BACnet.parseMacAddressString(address, MediaType.BACNET_IP), allOnes));
            BBMDHelper helper = new BBMDHelper(RPUtility.processorOf(connection).getProtocol());
            helper.writeBBMDTableToAddress(new BACnetAddress(0, BACnet.parseMacAddressString(
                    device.getAttribute(CoreNode.MAC_ADDRESS), MediaType.BACNET_IP)), helper.createEncodedBBMDTable(table));
            return true;
        } catch (CommException e) {
            throw new DownloadTaskException("Writing the BBMD table of " + device + " failed: " + e.getMessage(), e);
        } finally {
            session.close();
        }
    }

    private static final short PROP_SYSTEM_STATUS = 112;

    /**
     * The device's system status (the device object's system-status: 0 operational, 1
     * operational-read-only, 2 download-required, 3 download-in-progress, 4 non-operational, 5
     * backup-in-progress), read from it.
     * @param refresh unused: the status is read from the device each time
     * @throws CJException when the device has no id or does not answer
     */
    public int checkSystemStatus(CoreHWDevice device, boolean refresh) throws CJException {
        if (device.hasAttribute(CoreNode.MAC_ADDRESS))
            StaticBindingUtility.addBindingIfNecessary(connection, device);
        try {
            return RPUtility.readProperty(connection, device.getDeviceId(), device.getDeviceId(), PROP_SYSTEM_STATUS, -1).decodeEnumerated(-1);
        } catch (CommException e) {
            throw new CJException("System status of " + device + ": " + e.getMessage(), e);
        }
    }
}
