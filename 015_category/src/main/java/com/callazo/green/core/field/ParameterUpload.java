package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.download.api.TaskSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings an equipment's parameters from its controlling device into the database. A parameter is
 * a node below the equipment (not below equipment nested in it) that names the BACnet object
 * holding it in its hidden child "~objectid" ("type:instance"), and the property in "~propid"
 * (default present value, 85). A parameter marked "~locked" keeps its database value unless the
 * upload is forced; "-onlyUD" takes only parameters marked user-defined ("~userdefined").
 */
public class ParameterUpload {
    private static final CJTrace trace = new CJTrace(ParameterUpload.class);
    private static final NodeAttribute OBJECT_ID = NodeAttribute.lookup("objectid");
    private static final NodeAttribute PROP_ID = NodeAttribute.lookup("propid");
    private static final NodeAttribute LOCKED = NodeAttribute.lookup("locked");
    private static final NodeAttribute USER_DEFINED = NodeAttribute.lookup("userdefined");
    private static final short PRESENT_VALUE = 85;

    /** The parameters are all alike in the database and the field. */
    public static final int IN_SYNC = 0;
    /** Some parameters differ. */
    public static final int PARAMETERS_DIFFER = 1;
    /** The device lacks an object a parameter names: it runs another version of the program. */
    public static final int PROGRAM_DIFFERS = 2;

    private ParameterUpload() {
    }

    /** One parameter with its value in the database and in the field (null when the device lacks its object). */
    private static final class Parameter {
        final CoreNode node;
        final String field;

        Parameter(CoreNode node, String field) {
            this.node = node;
            this.field = field;
        }

        boolean differs() {
            String db = node.getValueString().trim();
            if (field == null)
                return true;
            try {
                return Math.abs(Double.parseDouble(db) - Double.parseDouble(field)) > 1e-6;
            } catch (NumberFormatException e) {
                return !db.equals(field);
            }
        }
    }

    /**
     * How the equipment's parameters compare with its device's: IN_SYNC, PARAMETERS_DIFFER or
     * PROGRAM_DIFFERS.
     * @throws CJException when the device can't be reached
     */
    public static int compare(CoreEquipmentNode equipment) throws CJException {
        int state = IN_SYNC;
        for (Parameter p : read(equipment, true, false)) {
            if (p.field == null)
                return PROGRAM_DIFFERS;
            if (p.differs())
                state = PARAMETERS_DIFFER;
        }
        return state;
    }

    /** Marks the device for a memory download, for the reason given. */
    public static void markForMemoryDownload(CoreHWDevice device, String reason) throws CJException {
        trace.info(reason);
        device.markForDownload(TaskSet.MEMORY);
    }

    /**
     * The parameters whose field value differs from the database's, one "path: database x, field
     * y" line each (paths relative to the equipment); nothing is changed.
     * @param reporter told of the reading; may be null
     */
    public static ArrayList<String> getDetailsList(CoreEquipmentNode equipment, boolean force, boolean onlyUD, ProgressReporter reporter) throws CJException {
        if (reporter != null)
            reporter.beginOperation("read parameters of " + equipment);
        ArrayList<String> details = new ArrayList<String>();
        for (Parameter p : read(equipment, force, onlyUD)) {
            if (p.differs())
                details.add(p.node.getRelativePath(equipment) + ": database " + p.node.getValueString() + ", field "
                        + (p.field == null ? "(no such object)" : p.field));
        }
        if (reporter != null)
            reporter.operationComplete();
        return details;
    }

    /**
     * Sets the parameters whose field value differs to the field value.
     * @throws CJException when the device can't be reached
     */
    public static void uploadParametersManually(CoreEquipmentNode equipment, boolean force, boolean onlyUD) throws CJException {
        for (Parameter p : read(equipment, force, onlyUD)) {
            if (p.field != null && p.differs())
                p.node.setValueString(p.field);
        }
    }

    /**
     * Uploads the parameters as a parameter upload task of the download service would: the locked
     * ones keep their values. This core has no queue of download tasks, so the upload runs at once
     * and is done when this returns, whether or not the caller waits.
     */
    public static void uploadParametersUsingDownloadService(CoreEquipmentNode equipment, boolean wait) throws CJException {
        uploadParametersManually(equipment, false, false);
    }

    /** The equipment's parameters (locked ones only when forced, only user-defined ones when asked) with their field values. */
    private static List<Parameter> read(CoreEquipmentNode equipment, boolean force, boolean onlyUD) throws CJException {
        List<CoreNode> nodes = new ArrayList<CoreNode>();
        collect(equipment, nodes);
        List<Parameter> parameters = new ArrayList<Parameter>();
        if (nodes.isEmpty())
            return parameters;
        CoreNode found = equipment.findMyControlDevice();
        if (!(found instanceof CoreHWDevice))
            throw new CJException("No device controls " + equipment);
        CoreHWDevice device = (CoreHWDevice) found;
        ConnectionSession session = ConnectionManager.connectTo(device);
        try {
            for (CoreNode node : nodes) {
                if ((!force && node.getBooleanAttribute(LOCKED)) || (onlyUD && !node.getBooleanAttribute(USER_DEFINED)))
                    continue;
                short propid = (short) node.getIntAttribute(PROP_ID, PRESENT_VALUE);
                String field;
                try {
                    field = BACnetDebug.tsValues(RPUtility.readProperty(session.getConnection(), device.getDeviceId(),
                            node.getAttribute(OBJECT_ID).trim(), propid, -1));
                } catch (CJException e) {
                    if (!(e.getCause() instanceof BACnetErrorException)
                            || ((BACnetErrorException) e.getCause()).getErrorCode() != BACnetErrorException.ERROR_UNKNOWN_OBJECT)
                        throw e;
                    field = null;
                }
                parameters.add(new Parameter(node, field));
            }
        } finally {
            session.disconnect();
        }
        return parameters;
    }

    private static void collect(CoreNode node, List<CoreNode> parameters) {
        for (CoreNode child : node.getChildren()) {
            if (child instanceof CoreEquipmentNode)
                continue;
            if (!child.getAttribute(OBJECT_ID).trim().isEmpty())
                parameters.add(child);
            collect(child, parameters);
        }
    }
}
