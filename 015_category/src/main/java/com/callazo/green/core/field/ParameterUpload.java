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
import com.callazo.green.core.data.CoreNotFoundException;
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

    /**
     * Checks that the equipment's device runs the equipment's program (see compare): the device
     * answers and has every object a parameter names.
     * @throws CJException when there is no equipment, the device can't be reached or it runs another program
     */
    public static void checkNodeAgainstField(CoreEquipmentNode equipment) throws CJException {
        if (equipment == null)
            throw new CJException("No equipment to check against the field");
        if (compare(equipment) == PROGRAM_DIFFERS)
            throw new CJException("The device of " + equipment.getPath() + " runs another program than the database's");
    }

    /** Marks the device for a memory download, for the reason given. */
    public static void markForMemoryDownload(CoreHWDevice device, String reason) throws CJException {
        trace.info(reason);
        device.markForDownload(TaskSet.MEMORY);
    }

    /**
     * Told of each parameter whose field value differs from the database's while the details are
     * listed.
     */
    public interface ParameterMismatchConsumer {
        /**
         * One difference.
         * @param expression the parameter's path relative to the equipment; "_VERSION_" for the
         *                   equipment's parameter stamp
         * @param fieldValue null when the device lacks the parameter's object
         */
        void process(CoreNode node, String expression, String dbValue, String fieldValue) throws Exception;

        /** Whether the field value is taken into the database once the consumer has processed it. */
        boolean doCommit();

        /** Told of the failure of process; the listing goes on. */
        void setError(Exception e);
    }

    /**
     * The parameters whose field value differs from the database's, one "path: database x, field
     * y" line each (paths relative to the equipment); nothing is changed unless the consumer
     * commits.
     * @param consumer told of each difference; may be null
     * @throws CoreNotFoundException when no device controls the equipment
     */
    public static ArrayList<String> getDetailsList(CoreEquipmentNode equipment, boolean force, boolean onlyUD, ParameterMismatchConsumer consumer) throws CoreNotFoundException {
        ArrayList<String> details = new ArrayList<String>();
        List<Parameter> parameters;
        try {
            parameters = read(equipment, force, onlyUD);
        } catch (CoreNotFoundException e) {
            throw e;
        } catch (CJException e) {
            // the device could not be read: the list says so, and the consumer is told
            details.add("Cannot read the parameters of " + equipment + " from its device: " + e.getMessage());
            if (consumer != null)
                consumer.setError(e);
            return details;
        }
        for (Parameter p : parameters) {
            if (p.differs()) {
                String path = p.node.getRelativePath(equipment);
                details.add(path + ": database " + p.node.getValueString() + ", field "
                        + (p.field == null ? "(no such object)" : p.field));
                if (consumer != null) {
                    try {
                        consumer.process(p.node, equipment.isMyParStamp(p.node) ? "_VERSION_" : path, p.node.getValueString(), p.field);
                        if (consumer.doCommit() && p.field != null)
                            p.node.setValueString(p.field);
                    } catch (Exception e) {
                        consumer.setError(e);
                    }
                }
            }
        }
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

    /** How long a caller waits for the download service's parameter upload, in ms. */
    private static final long UPLOAD_WAIT_MILLIS = 10 * 60 * 1000L;

    /**
     * Queues a parameter upload task (flag U) for the equipment with the download service (see
     * com.callazo.green.core.download.DownloadQueueManager): the locked parameters keep their
     * values.
     * @param wait whether to wait until the task has run
     * @throws CJException when the equipment's task is running, or (waiting) the upload failed or did not end in time
     */
    public static void uploadParametersUsingDownloadService(CoreEquipmentNode equipment, boolean wait) throws CJException {
        com.callazo.green.core.download.api.NetworkTask task = com.callazo.green.core.download.DownloadQueueManager.getInstance()
                .request(new com.callazo.green.core.download.api.NetworkTaskId(equipment),
                        new com.callazo.green.core.download.DownloadTaskMasker(TaskSet.PARAM_UP),
                        com.callazo.green.core.download.api.NetworkWaitState.pending, false,
                        com.callazo.green.core.data.Operator.getRootOperator(), false).getTask();
        if (!wait)
            return;
        try {
            if (!com.callazo.green.core.download.DownloadQueueManager.getInstance().waitForTasks(java.util.Collections.singletonList(task), UPLOAD_WAIT_MILLIS))
                throw new CJException("The parameter upload of " + equipment + " has not ended in time");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CJException("Waiting for the parameter upload of " + equipment + " was interrupted");
        }
        if (task.getWaitState().isFailure())
            throw new CJException(task.getFailureDetails());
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
            throw new CoreNotFoundException("No device controls " + equipment);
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
                            node.getAttribute(OBJECT_ID, "").trim(), propid, -1));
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
            if (!child.getAttribute(OBJECT_ID, "").trim().isEmpty())
                parameters.add(child);
            collect(child, parameters);
        }
    }
}
