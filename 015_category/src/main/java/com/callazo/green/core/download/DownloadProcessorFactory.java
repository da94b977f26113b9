/*
 * Runs one queued download request. It picks the flagged steps, then either fakes them or finds
 * the target's controlling device, marks it busy, connects, binds it and runs each step over
 * BACnet, adding one result line per step. Progress reaches the task as stage text and a percent,
 * and each change goes through the queue manager's changed so its controllers hear of it. The
 * queue manager's worker thread calls process, and any exception thrown here makes that task fail
 * there. Cleanup runs in reverse order: unbind, end the busy status, disconnect.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.NetworkResults;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.field.ProgressReporter;
import com.callazo.green.core.gcp.BACnetDeviceUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries out a download task, one step per flag in the order M (memory: the device's index file
 * and all its parameters), B (the BBMD table of a BBMD), P (parameters to the field), U
 * (parameters from the field), S (schedules); on its target's controlling device over BACnet
 * (see BACnetDeviceUtilities), or, with USE_MOCK, with fake field comms that touch no device.
 */
public class DownloadProcessorFactory {
    /** Fake field comms: the steps succeed without touching a device. */
    public static boolean USE_MOCK = false;
    /** With fake field comms, each step takes a second, as a real one would take a while. */
    public static boolean USE_REALTIME_MOCK = false;

    /**
     * The steps run in this order, not in the masker's own MPUVSB order. Flags "PB" give B first,
     * then P. V has no case in runStep, so it only adds "V: no step for this flag".
     */
    private static final String STEPS = "MBPUSV";

    private DownloadProcessorFactory() {
    }

    static void process(NetworkServiceRequest request, DownloadQueueManager manager) throws Exception {
        NetworkTask task = request.getTask();
        NetworkResults results = new NetworkResults();
        task.setNetworkResults(results);
        List<Character> steps = new ArrayList<Character>();
        for (char step : STEPS.toCharArray()) {
            if (request.getMasker().has(step))
                steps.add(step);
        }
        // No device is looked up or touched, and the queue manager then ends the task as done.
        if (steps.isEmpty()) {
            results.add("nothing to download");
            return;
        }
        // The node is never looked up, so even a path with no node succeeds here.
        if (USE_MOCK) {
            for (int i = 0; i < steps.size(); i++) {
                stage(manager, request, stepName(steps.get(i)) + " (fake field)");
                if (USE_REALTIME_MOCK)
                    Thread.sleep(1000);
                results.add(stepName(steps.get(i)) + ": done (fake field)");
                percent(manager, request, i + 1, steps.size());
            }
            return;
        }
        CoreNode target;
        try {
            // An unknown path becomes a DownloadTaskException, so the task's failure details read
            // "No node ...".
            target = CoreDataSession.getRootSession().getRoot().evalToNode(request.getId().getPath());
        } catch (CoreExpressionException e) {
            throw new DownloadTaskException("No node " + request.getId().getPath());
        }
        CoreNode found = target.findMyControlDevice();
        if (!(found instanceof CoreHWDevice))
            throw new DownloadTaskException("No device to download to for " + target.getPath());
        CoreHWDevice device = (CoreHWDevice) found;
        // P and U act only on this list: the one equipment when the target lies inside it,
        // otherwise all of the device's equipment. M always covers the whole device.
        List<CoreEquipmentNode> equipment = new ArrayList<CoreEquipmentNode>();
        if (target.isInEquipment())
            equipment.add((CoreEquipmentNode) target.findMyEquipment());
        else
            equipment.addAll(device.getEquipment());

        // the device is busy (see NetworkStatus) while the task runs
        NetworkTask busy = task;
        // When the target is an equipment below the device, a separate active task for the device
        // itself is marked busy, so the device still counts as busy.
        if (!request.getId().getPath().equals(device.getPath())) {
            busy = new NetworkTask(new NetworkTaskId(device), task.getTaskSet());
            busy.setWaitState(NetworkWaitState.active);
        }
        // Marked busy before connecting, so the finally block's taskEnded pairs with it even when
        // connectTo throws.
        NetworkStatus.taskStarted(busy);
        ConnectionSession session = null;
        try {
            session = ConnectionManager.connectTo(device);
            BACnetDeviceUtilities util = BACnetDeviceUtilities.createUtility(session.getConnection(), device);
            StaticBindingUtility.bindDevice(device);
            // A failing step stops the later steps, but the lines of the earlier steps stay in the
            // results, and the binding is still removed.
            try {
                for (int i = 0; i < steps.size(); i++) {
                    char step = steps.get(i);
                    stage(manager, request, stepName(step) + " of " + device);
                    // For three equipment, step P adds "parameters down: parameters of 3 equipment
                    // written".
                    results.add(stepName(step) + ": " + runStep(step, util, device, equipment, manager, request));
                    percent(manager, request, i + 1, steps.size());
                }
            } finally {
                StaticBindingUtility.removeBindingIfNecessary(device);
            }
        } finally {
            NetworkStatus.taskEnded(busy);
            if (session != null)
                session.disconnect();
        }
    }

    private static String runStep(char step, BACnetDeviceUtilities util, CoreHWDevice device, List<CoreEquipmentNode> equipment,
                                  final DownloadQueueManager manager, final NetworkServiceRequest request) throws CJException {
        switch (step) {
            case 'M':
                // Only beginOperation is used, so each memory sub-operation shows as the stage
                // "memory: ..."; the counts are ignored, and percent moves only once per whole
                // step.
                util.downloadMemory(device, new ProgressReporter() {
                    public void addOperations(int operations) {
                    }

                    public void beginOperation(String operation) {
                        stage(manager, request, "memory: " + operation);
                    }

                    public void operationComplete() {
                    }

                    public void setTotalSteps(int totalSteps) {
                    }

                    public void updateSteps(int updateCount) {
                    }
                });
                return "index file and the parameters of " + device.getEquipment().size() + " equipment written";
            case 'B':
                // A false return is reported as a result line, not as a failure.
                return util.downloadBBMDTable(device) ? "table written" : "the device is no BBMD, nothing to write";
            case 'P':
                for (CoreEquipmentNode eq : equipment)
                    util.downloadEquipmentParameters(eq);
                return "parameters of " + equipment.size() + " equipment written";
            case 'U':
                for (CoreEquipmentNode eq : equipment)
                    ParameterUpload.uploadParametersManually(eq, false, false);
                return "parameters of " + equipment.size() + " equipment read";
            case 'S':
                // S always throws, so a task flagged S fails at this step, after any M, B, P and U
                // steps have run.
                throw new DownloadTaskException("Schedules can't be downloaded to " + device + ": the server keeps no schedules to write");
            default:
                return "no step for this flag";
        }
    }

    private static String stepName(char step) {
        switch (step) {
            case 'M': return "memory";
            case 'B': return "BBMD table";
            case 'P': return "parameters down";
            case 'U': return "parameters up";
            case 'S': return "schedules";
            default: return String.valueOf(step);
        }
    }

    /**
     * Every stage change is pushed to the registered controllers at once through the manager.
     */
    private static void stage(DownloadQueueManager manager, NetworkServiceRequest request, String stage) {
        request.getTask().setStageDetails(stage);
        manager.changed(request);
    }

    private static void percent(DownloadQueueManager manager, NetworkServiceRequest request, int done, int of) {
        // Integer division: 2 of 3 steps gives 66, and the last step gives 100. of is never zero,
        // because an empty step list returned earlier.
        request.getTask().setPercent(done * 100 / of);
        manager.changed(request);
    }
}
