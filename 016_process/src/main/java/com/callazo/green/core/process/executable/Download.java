/*
 * Implements the console "download" command. It can queue, mark, pause, resume, cancel and inspect
 * device and equipment downloads, and for developer users it can also push memory, parameters,
 * boot and main firmware straight over a device connection. builtinMain reads the first argument
 * and sends it to a helper. Queue-based helpers build a Downloader on a node's user session, run
 * one of its actions on the equipment or device found from that node, and close it in a finally
 * block. Direct device operations open a data session, map the node to its corresponding node,
 * bind the device statically for the duration of the transfer, and then write an audit comment. A
 * static map from controller id to NetworkTaskController is shared across invocations, so a
 * controller made by one "progress" command can be reused, listed or cleared by a later command.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.DownloadProcessorFactory;
import com.callazo.green.core.download.DownloadQueueManager;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.NetworkActionCommander;
import com.callazo.green.core.download.NetworkAuditor;
import com.callazo.green.core.download.NetworkServiceRequest;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskController;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.NetworkTaskControllerImpl;
import com.callazo.green.core.download.impl.NetworkTaskImplFactory;
import com.callazo.green.core.download.impl.NetworkTaskListenerImpl;
import com.callazo.green.core.gcp.BACnetDeviceUtilities;
import com.callazo.green.core.gcp.Exec6DeviceUtilities;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.gcp.NoOpProgressReporter;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.serviceframework.ServiceWorkerFutureTask;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Console builtin. It returns 0 for handled subcommands (including unknown developer subcommands)
 * and 2 for three cases: a failed basic download, an unrecognised subcommand from a non-developer,
 * or any exception escaping the dispatcher.
 */
public class Download extends CoreBuiltinBase {

    private static final CJTrace trace = new CJTrace(Download.class);

    /**
     * Static metadata that the command framework reads through getProcInfo; it is filled once in
     * the static block below.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    /**
     * Controllers created by "download progress", keyed by the id typed by the user. Because the
     * map is static, entries outlive a single command invocation, and only "download ctrls clear"
     * empties it.
     */
    private static Map<String, NetworkTaskController> ctrlHashMap;

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 211;
        info.description = "Download utilities";
        // The registered usage is the normal-user help only; the developer lines appear only when
        // doDownloadHelp runs for a developer user.
        info.usage=getDownloadHelp(CoreProcInfo.USERTYPE_NORMAL);
        ctrlHashMap = new HashMap<>();
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Builds the help text. The developer block is appended only when the type is exactly
     * USERTYPE_DEVELOPER, so any other type gets just the eight normal lines.
     */
    static String getDownloadHelp(CoreProcInfo.UserType type)
    {
        StringBuffer buf = new StringBuffer();

        buf.append("download [<m|p|s>] ........................... marks and downloads current node\r\n" +
                      "download enum  .................................... shows all up/download tasks\r\n" +
                      "download clear [<memq>|<nodeq>] ... clears the memq, nodeq, or both task queues\r\n" +
                      "download failure <clear|enum> .............. show the failures list or clear it\r\n" +
                      "download memq  .............................. shows the in memory download list\r\n" +
                      "download nodeq .............................. shows the node task download list\r\n" +
                      "download tasks ................. lists the contents of controller exposed tasks\r\n" +
                      "download count ..... returns the number of items in the active or pending state\r\n"
        );
        if (type == CoreProcInfo.USERTYPE_DEVELOPER)
        {
            buf.append(
                    "download mark [<m|p|u|v|s|b> [<path>] ] ............... mark nodes for download\r\n" +
                            "download markall [<m|p|u|v|s|b> [<path>] ] ..... recursively marks for download\r\n" +
                            "download go ..............................commence downloading the marked nodes\r\n" +
                            "download mpxboot [<node> <filename>]  ............... download the boot program\r\n" +
                            "download mpxmain [<node> <filename>]  .............. download the main firmware\r\n" +
                            "download setterm [<blockname>]  ........... block name to terminate RP sequence\r\n" +
                            "download me [<m|p|s|b>] ................................ downloads current node\r\n" +
                            "download allfromhere [m|p|s|b] ..... marks and downloads all from this location\r\n" +
                            "download par [<m|p|u|v|s|b> [<path>] ] ........ launches a download in parallel\r\n" +
                            "download delete <path> ................... delete pending download task by path\r\n" +
                            "download progress start <ctrl id> <path> . initiate progress reporting for path\r\n" +
                            "download progress stop <ctrl id> <path> ....... end progress reporting for path\r\n" +
                            "download ctrls <list|clear> .... lists or clears all known download controllers\r\n" +
                            "download resume [<path>] ............... resumes a download marked as suspended\r\n" +
                            "download pause [<path>] ................. suspends a download marked as pending\r\n" +
                            "download cancel [<path>] ................ suspends a download marked as pending\r\n" +
                            "download fakefield [<on|off>] .. The download service will use fake field comms\r\n" +
                            "download audit [<on|off>] .................... turn download auditing on or off\r\n" +
                            "download preserve <path> ..... executes the preserve history part of a download\r\n"
            );
        }
        return buf.toString();
    }

    @Override
    public int builtinMain() {
        // Picks the subcommand and is null when the user typed no argument. Every helper below
        // then reads its own further arguments in order.
        String what = nextStringArg(null);

        try {
            // No argument, or a bare flag string accepted by matchesSet such as "ms", downloads
            // the current node. Null or empty flags fall back to MEMORY_BBMD. For example,
            // "download p" upper-cases to "P" and is turned into a task set by DownloadTaskMasker.
            if ((what == null) || (matchesSet(what))) {
                TaskSet taskSet = getTaskFromString(what, TaskSet.MEMORY_BBMD);
                return doBasicDownload(taskSet);
            }
            // "preserve" needs a developer user. A non-developer who types it falls through this
            // chain and is rejected below as an unknown format with exit code 2.
            if (what.equals("preserve") && CoreProduct.isDeveloper(getUser())) {
                performPreserveHistory();
                return 0;
            } else if (what.equals("enum")) {
                performQueueCommand(QueueScope.ENUM);
                return 0;
            } else if (what.equals("failure")){
                clearDownloadFailures();
                return 0;
            } else if (what.equals("clear")) { // optional <memq> or <nodeq> clears only that queue
                performClearCommand();
                return 0;
            } else if (what.equals("memq")) {
                performQueueCommand(QueueScope.MEMQ);
                return 0;
            } else if (what.equals("nodeq")) {
                performQueueCommand(QueueScope.NODEQ);
                return 0;
            } else if     (what.equals("tasks"))
            {
                performControllerTaskDump();
                return 0;
            } else if     (what.equals("count")) {
                performDownloadCount();
                return 0;
            }
            // Everything after this point is for developers only. Non-developers get an error
            // message and exit code 2 for any word not handled above.
            if (!CoreProduct.isDeveloper(getUser())) {
                stderr.println("Can not execute download " + what + ".  Command format does not exist.");
                return 2;
            }

            if (!CoreProduct.isDeveloper(getUser())) {
                return 0;
            }

            if (what != null) {
                // Downloads device memory directly, without going through the task queues. The
                // data session is opened from the current node's user session and is closed in
                // finally whatever happens.
                if (what.equals("memory")) {
                    CoreNode node = nextNodeArg();

                    // use the corresponding node rather than the controller node
                    // for BACnet specific stuff
                    CoreDataSession session = null;
                    try {
                        session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5);
                        // Replaces the argument node with its corresponding node in the new
                        // session, so the category checks and the device lookup below run against
                        // that node.
                        node = session.getCorrespondingCoreNode(node);
                        stdout.println("Downloading memory.  This could take a while...");
                        // Category 256 nodes go through the BACnet utilities and category 524288
                        // nodes through the Exec6 utilities. A node in neither category transfers
                        // nothing, but the audit comment below is still logged against its device.
                        if (node.isInCategory(256))
                        {
                            Connection connection = ConnectionManager.connectTo(node).getConnection();
                            CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
                            BACnetDeviceUtilities util = BACnetDeviceUtilities.createUtility(connection, device);

                            // The device is bound before the transfer, and the binding is released
                            // in finally, so the release also runs when downloadMemory throws.
                            StaticBindingUtility.bindDevice(device);
                            try {
                                util.downloadMemory(node, null);
                            } finally {
                                StaticBindingUtility.removeBindingIfNecessary(device);
                            }

                        } else if (node.isInCategory(524288))
                        {

                            Exec6DeviceUtilities util = new Exec6DeviceUtilities(ConnectionManager.connectTo(node).getConnection(),
                                    new NoOpProgressReporter());

                            // Exec6 path: the memory call is followed by the matching end call,
                            // and no function blocks are sent, which the note printed next tells
                            // the user.
                            util.downloadMemory(node);
                            util.downloadMemoryEnd(node);
                            stdout.println("NOTE: no fbs were downloaded with this command! only memory.");
                        }

                        CoreNode device = node.findMyDevice();
                        AuditLog.logComment(getUser().getOperator(), device, "Downloaded memory through console command");
                    } finally {
                        if (session != null)
                            session.close();
                    }

                    return 0;
                }

                // Same as "memory", except that the node's device is always cast to CoreHWDevice
                // and handled with the BACnet utilities without a category check, calling the
                // variant that leaves firmware out.
                if (what.equals("mnof")) {
                    CoreNode node = nextNodeArg(); // don't do the node stuff here -- just a device...

                    stdout.println("Downloading memory.  NO FIRMWARE will be downloaded.  This could take a while...");

                    // get the corresponding node (for node specific info)
                    CoreDataSession session = null;

                    try {
                        session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5);
                        node = session.getCorrespondingCoreNode(node);
                        CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
                        Connection connection = ConnectionManager.connectTo(node).getConnection();
                        BACnetDeviceUtilities util = BACnetDeviceUtilities.createUtility(connection, device);

                        StaticBindingUtility.bindDevice(device);
                        try {
                            util.downloadMemoryNoFirmware(node);
                        } finally {
                            StaticBindingUtility.removeBindingIfNecessary(device);
                        }

                        AuditLog.logComment(getUser().getOperator(), device, "Downloaded memory (NO FIRMWARE) through console command");
                    } finally {
                        if (session != null)
                            session.close();
                    }
                    return 0;
                }

                // Sends equipment parameters. The BACnet branch casts the node to
                // CoreEquipmentNode, so a non-equipment node there throws ClassCastException,
                // which the outer catch reports with exit code 2. The Exec6 branch takes the plain
                // node.
                if (what.equals("parameters")) {
                    CoreNode node = nextNodeArg();

                    stdout.println("Downloading parameters to " + node);

                    // get the corresponding node (for node specific info)
                    CoreDataSession session = null;
                    try {
                        session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5);
                        node = session.getCorrespondingCoreNode(node);
                        if (node.isInCategory(256))
                        {
                            CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
                            Connection connection = ConnectionManager.connectTo(node).getConnection();
                            BACnetDeviceUtilities util = BACnetDeviceUtilities.createUtility(connection, device);

                            StaticBindingUtility.bindDevice(device);
                            try {
                                util.downloadEquipmentParameters((CoreEquipmentNode) node);
                            } finally {
                                StaticBindingUtility.removeBindingIfNecessary(device);
                            }
                        } else if (node.isInCategory(524288))
                        {
                            Exec6DeviceUtilities util = new Exec6DeviceUtilities(ConnectionManager.connectTo(node).getConnection(),
                                    new NoOpProgressReporter());
                            util.downloadEquipmentParameters(node);

                        }
                        // Unlike the memory commands, this audit comment is logged against the
                        // node itself rather than its device.
                        AuditLog.logComment(getUser().getOperator(), node, "Downloaded parameters through console command");
                    } finally {
                        if (session != null)
                            session.close();
                    }
                    return 0;
                }

                // Still recognised as a subcommand, but it only reports that it is disabled and
                // returns 0.
                if (what.equals("setterm")) {
                    stderr.println("Setting terminal microblock has been disabled");
                    return 0;
                }

                // Works on the typed node directly, with no session mapping. The filename may be
                // null and is passed to the utility as given.
                if (what.equals("mpxboot")) {
                    CoreNode node = nextNodeArg();
                    String filename = nextStringArg(null);

                    stdout.println("Downloading boot.  This could take a while...");
                    CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
                    Connection connection = ConnectionManager.connectTo(node).getConnection();
                    MpxDeviceUtilities util = new MpxDeviceUtilities(connection);

                    StaticBindingUtility.bindDevice(device);
                    try {
                        util.downloadMpxBoot(device, filename);
                    } finally {
                        StaticBindingUtility.removeBindingIfNecessary(device);
                    }

                    // With a filename such as "boot.bin", the audit text becomes "Downloaded boot
                    // (file: boot.bin) through console command". Without one, the file part is
                    // left out.
                    AuditLog.logComment(getUser().getOperator(), device, "Downloaded boot" + (filename == null ? "" : " (file: " + filename + ")") + " through console command");

                    return 0;
                }
                if (what.equals("mpxmain")) {
                    CoreNode node = nextNodeArg();
                    String filename = nextStringArg(null);

                    stdout.println("Downloading main.  This could take a while...");

                    CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
                    Connection connection = ConnectionManager.connectTo(node).getConnection();
                    MpxDeviceUtilities util = new MpxDeviceUtilities(connection);

                    StaticBindingUtility.bindDevice(device);
                    try {
                        util.downloadMpxMain(device, filename, true);
                    } finally {
                        StaticBindingUtility.removeBindingIfNecessary(device);
                    }

                    AuditLog.logComment(getUser().getOperator(), device, "Downloaded main" + (filename == null ? "" : " (file: " + filename + ")") + " through console command");

                    return 0;
                }

                // Flags come before the node argument. Empty flags default to MEMORY, not the
                // MEMORY_BBMD used by the basic download.
                if (what.equals("markall")) // marks everything underneath as suspended
                {
                    String flags = nextStringArg("");
                    CoreNode node = nextNodeArg();
                    TaskSet taskSet = getTaskFromString(flags, TaskSet.MEMORY);
                    handleMarkAll(node, taskSet);
                    stdout.println("Done marking devices/equipment for download.");
                    return 0;
                }

                // Unlike markall, this adds pending tasks rather than suspended ones, starting
                // from the current node instead of a typed node.
                if (what.equals("allfromhere"))
                {
                    String flags = nextStringArg("");
                    TaskSet taskSet = getTaskFromString(flags, TaskSet.MEMORY);
                    handleAllFromHere(taskSet);
                    return 0;
                }

                // The confirmation echoes the raw flags string, which is empty when no flags were
                // typed, even though the default MEMORY set was used.
                if (what.equals("mark")) {
                    String flags = nextStringArg(""); // flags go after the mark command.
                    CoreNode node = nextNodeArg();
                    TaskSet taskSet = getTaskFromString(flags, TaskSet.MEMORY);
                    handleMark(node, taskSet);
                    stdout.println("Marked " + node + " for " + flags);
                    return 0;
                }

                // The masker here is built from the flags string exactly as typed, without the
                // upper-casing that getTaskFromString applies, and the task is requested through
                // NetworkActionCommander rather than a Downloader.
                if (what.equals("markd")) { // mark without auditing
                    String flags = nextStringArg(""); // flags go after the mark command.
                    CoreNode node = nextNodeArg();
                    getTaskFromString(flags, TaskSet.MEMORY);
                    NetworkActionCommander.requestSuspendedDownloadNoAudit(new NetworkTaskId(node), new DownloadTaskMasker(flags), node.getSession()); //build this task as suspended.
                    stdout.println("Marked " + node + " for " + flags);
                    return 0;
                }

                // Resumes the marked tasks reachable from the current node through
                // handleDownloadAllMarked.
                if (what.equals("go")) {
                    handleDownloadAllMarked();
                    return 0;
                }

                // An optional second argument of "true" (in any case) blocks until the download
                // finishes and reports the outcome. Anything else, or nothing, just queues the
                // task. Flags default to MEMORY_BBMD.
                if (what.equals("me")) {
                    String flags = nextStringArg(null);
                    TaskSet taskSet = getTaskFromString(flags, TaskSet.MEMORY_BBMD);

                    boolean option = nextStringArg("false").equalsIgnoreCase("true");
                    if (option) {
                        handleDownloadNodeAndWait(currentNode, taskSet);
                        return 0;
                    } else {
                        handleDownloadNode(currentNode, taskSet);
                        return 0;
                    }
                }

                // Queues a pending download by a path string through NetworkActionCommander,
                // skipping the node lookups used by "me". The two false arguments are passed
                // through unchanged.
                if (what.equals("par")) {
                    String flags = nextStringArg(null);
                    String path = nextStringArg(null);
                    TaskSet taskSet = getTaskFromString(flags, TaskSet.MEMORY_BBMD);

                    NetworkActionCommander.requestPendingDownload(new NetworkTaskId(path),
                            new DownloadTaskMasker(taskSet),false, false);
                    return 0;
                }

                // Arguments are start or stop, a controller id, and a path. The first time an id
                // is seen, a controller is created and stored, even if the action then turns out
                // to be neither start nor stop and only help is shown.
                if (what.equals("progress")) {
                    String startOrStop = nextStringArg(null);
                    String ctrlId = nextStringArg(null);
                    String path = nextStringArg(null);

                    NetworkTaskController thisNwCtrl = ctrlHashMap.get(ctrlId);
                    if (thisNwCtrl == null)
                    {
                        DownloadCommandNetworkTaskListenerImpl factoryListener = new DownloadCommandNetworkTaskListenerImpl();
                        // The listener is an inner-class instance, so its updates print to the
                        // stdout of the Download instance that created the controller.
                        thisNwCtrl = new NetworkTaskControllerImpl(new NetworkTaskImplFactory(), factoryListener, ctrlId, getUser());
                        ctrlHashMap.put(ctrlId, thisNwCtrl);
                    }

                    if ("start".equals(startOrStop))
                    {
                        // The path is evaluated relative to the current node and must name a
                        // hardware device, because the result is cast to CoreHWDevice. The task
                        // returned by getTask is not kept.
                        CoreHWDevice deviceToDownloadNode = (CoreHWDevice)currentNode.evalToNode(path);
                        thisNwCtrl.getTask(new NetworkTaskId(deviceToDownloadNode));
                        return 0;
                    }
                    if ("stop".equals(startOrStop)) {
                        // Stop unregisters the controller but leaves it in ctrlHashMap, so a later
                        // start with the same id reuses that controller object.
                        thisNwCtrl.unregister();
                        return 0;
                    }

                    doDownloadHelp();
                    return 0;
                }

                if (what.equals("ctrls")) { // lists or clears all the download controllers.
                    String cmd = nextStringArg(null);
                    // Prints only the ids. Any other second argument, including none, falls to
                    // help below.
                    if ("list".equals(cmd)) {
                        Collection<NetworkTaskController> ctrlSet = ctrlHashMap.values();
                        Iterator<NetworkTaskController> ctrlSetIterator = ctrlSet.iterator();
                        while (ctrlSetIterator.hasNext()) {
                            NetworkTaskController ntCtrlr = ctrlSetIterator.next();
                            stdout.println("   CtrlId: " + ntCtrlr.getId());
                        }
                        return 0;
                    }
                    if ("clear".equals(cmd)) {

                        Collection<NetworkTaskController> ctrlSet = ctrlHashMap.values();
                        Iterator<NetworkTaskController> ctrlSetIterator = ctrlSet.iterator();
                        while (ctrlSetIterator.hasNext()) {
                            NetworkTaskController ntCtrlr = ctrlSetIterator.next();
                            ntCtrlr.unregister();
                            stdout.println("   CtrlId: " + ntCtrlr.getId() + " unregistered.");
                        }

                        // The map is emptied only after each controller has been unregistered, so
                        // the next "progress" command with an old id builds a new controller.
                        ctrlHashMap.clear();

                        return 0;
                    }
                    doDownloadHelp();
                    return 0;
                }
                // Only these three words reach handleResumeSuspendCancel, so exactly one of its
                // action branches always runs.
                if ((what.equals("pause")) || (what.equals("resume")) || (what.equals("cancel"))) {
                    CoreNode node = nextNodeArg();
                    handleResumeSuspendCancel(node, what);
                    stdout.println("Done with " + what + " of devices/equipment for download.");
                    return 0;
                }

                // Removes the pending task for the typed path through the queue manager singleton.
                if (what.equals("delete")) {
                    String path = nextStringArg(null);
                    DownloadQueueManager dlQm = DownloadQueueManager.getInstance();
                    dlQm.clearDownloadTaskForPath(path);
                    return 0;
                }

                // A missing argument counts as "on", and any value other than "on", such as "off",
                // turns the mocks off. Both static mock flags are set together, so the change
                // applies to every later download in this process, not only to this session.
                if (what.equals("fakefield")) {
                    String enableStr = nextStringArg(null);
                    boolean enable = enableStr == null || "on".equals(enableStr);
                    DownloadProcessorFactory.USE_MOCK = enable;
                    DownloadProcessorFactory.USE_REALTIME_MOCK = enable;
                    return 0;
                }
                // Uses the same rule as fakefield: no argument or "on" enables auditing, anything
                // else disables it, process-wide through the static flag.
                if (what.equals("audit")) {
                    String enableStr = nextStringArg(null);
                    boolean enable = enableStr == null || "on".equals(enableStr);
                    NetworkAuditor.ENABLE_AUDIT = enable;
                    return 0;
                }

                if (what.equals("help")) {
                    doDownloadHelp();
                    return 0;
                }

                // An unknown developer subcommand prints an error but still returns 0.
                stdout.println("error - don't know how to download " + what);
                return 0;
            } else {
                stdout.println("download what?");
                return 2;
            }
        } catch (Exception e) {
            // Any exception from a subcommand ends here with exit code 2, including casts of nodes
            // to CoreHWDevice or CoreEquipmentNode that fail. A trace entry is written only when
            // general tracing is on.
            if (trace.general)
                trace.error("Download failed: ", e);

            stdout.println("Download failed: " + e);
            return 2;
        }
    }

    /**
     * Runs the resume action once from the current node with the TASKS_ALL scope and no task-set
     * change. The Downloader is closed in finally, as in every helper below.
     */
    private void handleDownloadAllMarked() throws IllegalNetworkTaskException {
        Downloader downloader = new Downloader(currentNode.getSession().getUserSession());
        try {
            downloader.getResumeAction(TaskSet.NONE).performActionSingly(getCurrentNode(), Downloader.TASKS_ALL);
        } finally {
            downloader.close();
        }
    }

    /**
     * Chooses at most one target, checking in this order: equipment (category 8192, or a node
     * inside equipment) unless the set is device-only; then category 1048576 as a driver; then
     * category 4096 as a device, but only for a device-only set; then node type 68 for affected
     * schedules. For example, a category 4096 node outside equipment marked with flags that are
     * not device-only matches no branch, and is left unmarked without any message unless its type
     * is 68.
     */
    private void handleMark(CoreNode node, TaskSet taskSet) throws IllegalNetworkTaskException, CoreNotFoundException {
        Downloader downloader = new Downloader(node.getSession().getUserSession());
        try{
            if (!taskSet.isDeviceOnly() && (node.isInCategory(8192) || node.isInEquipment())){
                // The mark is applied to the equipment returned by findMyEquipment, not to the
                // node itself.
                CoreEquipmentNode equipment = (CoreEquipmentNode) node.findMyEquipment();
                downloader.getAddSuspendedAction(taskSet).performActionSingly(equipment, Downloader.EQUIPMENT);
            } else if (!taskSet.isDeviceOnly() && node.isInCategory(1048576)) {
                downloader.getAddSuspendedAction(taskSet).performActionSingly(node, Downloader.DRIVERS);
            } else if (taskSet.isDeviceOnly() && node.isInCategory(4096)) {
                downloader.getAddSuspendedAction(taskSet).performActionSingly(node, Downloader.DEVICES);
            } else if (node.getNodeType() == 68){
                downloader.getAddSuspendedAction(taskSet).performActionSingly(node, Downloader.AFFECTED_SCHEDULES);
            }
        } finally {
            downloader.close();
        }
    }

    /**
     * Nodes that are drivers, equipment or inside equipment are marked singly as equipment, unless
     * the set is device-only. Every other case, including any node with a device-only set, is
     * marked recursively as devices starting from the node.
     */
    private void handleMarkAll(CoreNode node, TaskSet taskSet) throws IllegalNetworkTaskException, CoreNotFoundException {
        Downloader downloader = new Downloader(node.getSession().getUserSession());
        try
        {
            if (!taskSet.isDeviceOnly() && (node.isInCategory(1048576) || node.isInCategory(8192) || node.isInEquipment())){
                CoreEquipmentNode equipment = (CoreEquipmentNode) node.findMyEquipment();
                downloader.getAddSuspendedAction(taskSet).performActionSingly(equipment, Downloader.EQUIPMENT);
            } else {
                downloader.getAddSuspendedAction(taskSet).performActionRecursively(node, Downloader.DEVICES);
            }
        } finally {
            downloader.close();
        }
    }

    /**
     * Uses the same equipment-or-driver test as handleMarkAll but never looks at device-only
     * flags. Every action is called with TaskSet.NONE.
     */
    private void handleResumeSuspendCancel(CoreNode node, String what) throws IllegalNetworkTaskException, CoreNotFoundException {
        Downloader downloader = new Downloader(node.getSession().getUserSession());

        try{
            if (node.isInCategory(1048576) || node.isInCategory(8192) || node.isInEquipment()){
                CoreEquipmentNode equipment = (CoreEquipmentNode) node.findMyEquipment();
                if ("pause".equals(what)){
                    downloader.getSuspendAction(TaskSet.NONE).performActionSingly(equipment, Downloader.EQUIPMENT);
                } else if ("resume".equals(what)) {
                    downloader.getResumeAction(TaskSet.NONE).performActionSingly(equipment, Downloader.EQUIPMENT);
                } else if ("cancel".equals(what)) {
                    downloader.getCancelAction(TaskSet.NONE).performActionSingly(equipment, Downloader.EQUIPMENT);
                }
            } else {
                if ("pause".equals(what)){
                    downloader.getSuspendAction(TaskSet.NONE).performActionSingly(node, Downloader.DEVICES);
                } else if ("resume".equals(what)) {
                    downloader.getResumeAction(TaskSet.NONE).performActionSingly(node, Downloader.DEVICES);
                } else if ("cancel".equals(what)) {
                    downloader.getCancelAction(TaskSet.NONE).performActionSingly(node, Downloader.DEVICES);
                }
            }
        } finally {
            downloader.close();
        }
    }

    /**
     * Converts the given flags into a task set, or returns the default task set if no flags are given.
     * @param flags
     * @param taskSet
     * @return
     */
    private TaskSet getTaskFromString(String flags, TaskSet taskSet){
        // Flags are upper-cased before parsing, so "mp" and "MP" give the same set. Both null and
        // empty flags return the given default unchanged.
        if (flags != null && flags.length() > 0) {
            taskSet = (new DownloadTaskMasker(flags.toUpperCase())).toTaskSet();
        }
        return taskSet;
    }

    /**
     * Adds pending device tasks recursively, starting from the current node.
     */
    private void handleAllFromHere(TaskSet taskSet)throws IllegalNetworkTaskException, CoreNotFoundException{
        Downloader downloader = new Downloader(currentNode.getSession().getUserSession());

        try{
            downloader.getAddPendingAction(taskSet).performActionRecursively(currentNode, Downloader.DEVICES);
        } finally {
            downloader.close();
        }
    }

    /**
     * Returns true once a pending task has been queued, and false when no equipment or device can
     * be found from the node; doBasicDownload turns false into exit code 2. Flags that are not
     * device-only, on a node inside equipment, queue the equipment; every other case queues the
     * node's device.
     */
    private boolean handleDownloadNode(CoreNode node, TaskSet taskSet) throws IllegalNetworkTaskException {
        Downloader downloader = new Downloader(node.getSession().getUserSession());
        try{
            if (!taskSet.isDeviceOnly() && node.isInEquipment())
            {
                CoreEquipmentNode equipmentOrDriver = (CoreEquipmentNode) node.findMyEquipment();
                downloader.getAddPendingAction(taskSet).performActionSingly(equipmentOrDriver, Downloader.EQUIPMENT);
                stdout.println("Request has been made to download equipment " + equipmentOrDriver + " using flags " + taskSet);
                return true;
            }
            else
            {
                CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
                downloader.getAddPendingAction(taskSet).performActionSingly(device, Downloader.DEVICES);
                stdout.println("Request has been made to download device " + device + " using flags " + taskSet);
                return true;
            }
        } catch (CoreNotFoundException e){
            stderr.println("Current location is not valid to download from.");
            stderr.println("You must be on a device, equipment, or driver page.");
            return false;
        } finally {
            downloader.close();
        }
    }

    /**
     * Chooses the target the same way as handleDownloadNode, but takes the monitored task right
     * after queuing it, blocks in waitForComplete, and then decides success from the task's wait
     * state. CJSyncTimeoutException is not caught here and reaches builtinMain's catch, giving
     * exit code 2.
     */
    private boolean handleDownloadNodeAndWait(CoreNode node, TaskSet taskSet) throws IllegalNetworkTaskException, CJSyncTimeoutException {
        Downloader downloader = new Downloader(node.getSession().getUserSession());
        try{
            String nodeName = node.getPath();
            NetworkTask task = null;
            if (!taskSet.isDeviceOnly() && node.isInEquipment())
            {
                CoreEquipmentNode equipmentOrDriver = (CoreEquipmentNode) node.findMyEquipment();
                downloader.getAddPendingAction(taskSet).performActionSingly(equipmentOrDriver, Downloader.EQUIPMENT);
                // The task reference is taken before waiting, so its final state and failure
                // details can be read once waitForComplete returns.
                task = downloader.getMonitoredTask(equipmentOrDriver);
            }
            else
            {
                CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
                downloader.getAddPendingAction(taskSet).performActionSingly(device, Downloader.DEVICES);
                task = downloader.getMonitoredTask(device);
            }
            downloader.waitForComplete();
            if (task.getWaitState().isFailure()){
                stderr.println(nodeName + " failed to download " + taskSet + ". " + task.getFailureDetails());
                return false;
            } else {
                stdout.println(nodeName + " has downloaded " + taskSet + " successfully.");
                return true;
            }
        } catch (NetworkTaskNotFoundException nfe) {
            stdout.println("downloaded " + taskSet + " successfully, but can't retrieve status.");
            return true;  //assume it didn't fail.
        } catch (CoreNotFoundException e){
            stderr.println("Current location is not valid to download from.");
            stderr.println("You must be on a device, equipment, or driver page.");
            return false;
        } finally {
            downloader.close();
        }
    }

    /**
     * A null current node returns 2 with no message of its own, and a false from
     * handleDownloadNode returns 2 after that method's messages. IllegalNetworkTaskException adds
     * a hint about conflicting priority flags.
     */
    private int doBasicDownload(TaskSet taskSet) {
        try
        {
            if (currentNode == null || !handleDownloadNode(currentNode, taskSet)){
                    return 2;
            }
            return 0;
        }
        catch (IllegalNetworkTaskException e)
        {
            stderr.println("Can not download to " + currentNode);
            stderr.println("The node may already be marked for download but with higher priority flags than the requested flag.");
            stderr.println();
            stderr.println("Details:");
            stderr.println();
            stderr.println(e.toString());
            return 2;
        } catch (Exception ex) {
            stderr.println("Can not download to " + currentNode);
            stderr.println("Error=" + ex.getMessage());
            stderr.println();
            return 2;
        }
    }

    /**
     * Shows the developer lines only to developer users, so the same help command prints different
     * text depending on who runs it.
     */
    private void doDownloadHelp() {
        CoreProcInfo.UserType type = CoreProcInfo.USERTYPE_NORMAL;
        if (CoreProduct.isDeveloper(getUser()))
            type = CoreProcInfo.USERTYPE_DEVELOPER;
        stdout.println(getDownloadHelp(type));
    }

    /**
     * Exact, case-sensitive match against the accepted flag combinations. "sm" or "M" do not
     * match, fall into the subcommand chain, and are rejected there for non-developers. The empty
     * string is listed, so an empty first argument downloads with the default MEMORY_BBMD set.
     */
    private boolean matchesSet(String what) {
        String allowedset[] = {"mps", "m", "p", "s", "ms", "ps", ""};
        for (int i=0; i< allowedset.length; i++) {
            if (what.equals(allowedset[i]))
                return true;
        }
        return false;
    }

    /**
     * Reads one more argument. "clear" wipes the failure list and writes an audit entry; "enum"
     * lists failed tasks in sorted order; anything else, including a missing argument (read as
     * "unknown"), shows help. Exceptions are printed to stdout and never reach builtinMain, so
     * "download failure" always returns 0.
     */
    private void clearDownloadFailures(){
        try
        {
            String runclass = nextStringArg("unknown").toLowerCase();
            if (runclass.equals("clear")){  //download failures
                CoreDataSession session = null;
            // The Downloader is created before the try, so the finally closes it even when opening
            // the session throws.
            Downloader downloader = new Downloader(getCurrentNode().getSession().getUserSession());

                try
                {
                    session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5);
                    downloader.clearAllFailures(session);
                    stdout.println("Failures list has been cleared.");
                    AuditLog.logComment(getUser().getOperator(), null, "Cleared download failures list through console command");
                } finally {
                downloader.close();
                    if (session != null)
                        session.close();
                }
            }
            else if (runclass.equals("enum")) { //enumerate the failures.

                // A new controller is created only to read the task list, and it is unregistered
                // in finally whether or not listing succeeds.
                NetworkTaskController controller = new NetworkTaskControllerImpl();
                try
                {
                    stdout.println("Failures:");
                    java.util.List<NetworkTask> tasks = controller.getTasks();
                    // Sorts the returned list in place using NetworkTask's natural ordering.
                    Collections.sort(tasks);
                    for (NetworkTask task : tasks)
                    {
                        if (task.getWaitState().isFailure())
                        {
                            stdout.println("  " + task.getId().getPath() + " (" + task.getTaskSet() +
                                ") " + task.getWaitState());
                        }
                    }
                } finally {
                     controller.unregister();
                }
            }
            else {
                doDownloadHelp();
            }

        }
        catch (Exception e)
        {
            if (trace.general) trace.error("Invoke failed.", e);
            stdout.println("Invoke failed: " + e.toString());
        }
    }

    ///////////////////Developer callback///////////////////////////////////////

    private class DownloadCommandNetworkTaskListenerImpl extends NetworkTaskListenerImpl {
        /**
         * Failure details are printed instead of stage details, so a task that has both shows only
         * the failure. Network results are printed separately whenever they are present.
         */
        public void update(NetworkTask task) {
            if (task.getFailureDetails() != null) {
                stdout.println("Id=[" + task.getId() + "]:" + task.getFailureDetails());
            } else if (task.getStageDetails() != null) {
                stdout.println("Id=[" + task.getId() + "]:" + task.getStageDetails());
            }
            if (task.getNetworkResults() != null) {
                stdout.println(task.getNetworkResults().displayDetailResults());
            }
        }
    }

    /**
     * MEMQ selects the in-memory request list, NODEQ the stored task nodes, and ENUM the combined
     * listing. In performClear, ENUM selects the full task clear done through
     * NetworkActionCommander.
     */
    private enum QueueScope {
        MEMQ, NODEQ, ENUM;
    }

    /**
     * Pairs each stored task node with the first in-memory request whose id path equals the node's
     * TARGET attribute. Matches print NODE and/or MEMQ lines depending on the scope, and unmatched
     * nodes print as orphan NODE lines. Each matched request is removed from the list, so whatever
     * is left at the end is printed as orphan MEMQ entries.
     */
    private void performEnum(QueueScope showWhat)
        throws CoreDatabaseException
    {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5);
            List allDownloadTasks = DownloadQueueManager.getInstance().getAllDownloadTasks(session);
            // An optional filter keeps only nodes whose WAIT_STATE attribute equals it, ignoring
            // case, and the empty default keeps all nodes. A node skipped by the filter never
            // claims its request, so that request is printed later as an orphan MEMQ entry.
            String filter = nextStringArg("");

            List<ServiceWorkerFutureTask<NetworkServiceRequest>> allDownloadMemTasks = DownloadQueueManager.getMemQueueCopy();	//get all of the download MEMQ copies.
            Iterator iter = allDownloadTasks.iterator();
            while (iter.hasNext()) {
                CoreNode child = (CoreNode) iter.next();
                DownloadTaskMasker dlTm = new DownloadTaskMasker(child.getAttribute(CoreNode.TASK, ""));
                String downloadPathId = child.getAttribute(CoreNode.TARGET);
                if (!(filter.equalsIgnoreCase("") || filter.equalsIgnoreCase(child.getAttribute(CoreNode.WAIT_STATE))))
                    continue;

                // locate the memq entry and take it out of the copy.
                NetworkServiceRequest oReq = null;
                int index;
                // Linear search that stops at the first request with a matching path, leaving
                // index on it for the removal below.
                for (index = 0; index < allDownloadMemTasks.size(); index++) {
                    NetworkServiceRequest request = allDownloadMemTasks.get(index).getRequest();
                    if (request.getId().getPath().equals(downloadPathId)) {
                        oReq = request;
                        break;
                    }
                }

                if (oReq != null) {
                    if ((showWhat == QueueScope.ENUM) || (showWhat == QueueScope.NODEQ)) {
                        stdout.println("NODE:" + downloadPathId + " (" + child.getAttribute(CoreNode.WAIT_STATE) + ",pri=" + child.getAttribute(CoreNode.PRIORITY) +
                            "," + dlTm + "," + (child.getBooleanAttribute(CoreNode.IS_BEING_DOWNLOADED, false) ? "active" : "inactive") + ",dbid=" + oReq.getDbid() + ")");
                    }
                    if ((showWhat == QueueScope.ENUM) || (showWhat == QueueScope.MEMQ)) {
                        stdout.println("MEMQ:" + oReq.getId() + " (" + oReq.getWaitState() + ",pri=" + oReq.getPriority() + "," + oReq.getTaskSet() + "," +
                            (oReq.getWaitState() == NetworkWaitState.active ? "active" : "inactive") + "," + oReq.getPercent() + "%,dbid=" + oReq.getDbid() + ")");
                    }
                    // Removing the matched request keeps it out of the orphan MEMQ loop, and also
                    // stops a second node with the same TARGET from pairing with it.
                    allDownloadMemTasks.remove(index);
                } else {
                    if ((showWhat == QueueScope.ENUM) || (showWhat == QueueScope.NODEQ)) {
                        stdout.println("(Orphan) NODE:" + downloadPathId + " (" + child.getAttribute(CoreNode.WAIT_STATE) + ",pri=" + child.getAttribute(CoreNode.PRIORITY) +
                            "," + dlTm + "," + (child.getBooleanAttribute(CoreNode.IS_BEING_DOWNLOADED, false) ? "active" : "inactive") + ")");
                    }
                }
            }
            if ((showWhat == QueueScope.ENUM) || (showWhat == QueueScope.MEMQ)) {
                for (ServiceWorkerFutureTask<NetworkServiceRequest> oReq : allDownloadMemTasks) {
                    stdout.println("(Orphan) MEMQ:" + oReq.getRequest().getId() + " (" + oReq.getRequest().getWaitState() + ",pri=" + oReq.getRequest().getPriority() + "," + oReq.getRequest().getTaskSet() + "," +
                        (oReq.getRequest().getWaitState() == NetworkWaitState.active ? "active" : "inactive") + "," + oReq.getRequest().getPercent() + "%,dbid=" + oReq.getRequest().getDbid() + ")");
                }
            }
        } finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * Any extra argument after memq, nodeq or enum shows help instead of the listing.
     */
    private void performQueueCommand(QueueScope scope)
        throws CJException
    {
        if (nextStringArg("").equals(""))
            performEnum(scope);
        else
            doDownloadHelp();
    }

    /**
     * No argument clears everything through the ENUM scope, "memq" or "nodeq" clears only that
     * store, and any other word shows help. An IllegalNetworkTaskException is reported and
     * followed by help.
     */
    private void performClearCommand()
    {
        try {
            String what = nextStringArg("");
            if (what.equals("memq"))
                performClear(QueueScope.MEMQ, null);
            else if (what.equals("nodeq"))
                performClear(QueueScope.NODEQ, null);
            else if (!what.equals(""))
                doDownloadHelp();
            else
                performClear(QueueScope.ENUM, null);
        } catch (IllegalNetworkTaskException e) {
            stderr.println("Error clearing the download tasks: " + e.getMessage());
            doDownloadHelp();
        }
    }

    /**
     * ENUM clears through NetworkActionCommander and writes an audit entry. MEMQ and NODEQ act on
     * the DownloadQueueManager singleton without an audit entry. A database error while clearing
     * the node list is printed and not rethrown.
     */
    private void performClear(QueueScope scope, CoreNode thingToClear)
        throws IllegalNetworkTaskException
    {
        switch (scope) {
            case ENUM:
                NetworkActionCommander.clearDownloadTasks();
                stdout.println("Tasks list has been cleared.");
                AuditLog.logComment(getUser().getOperator(), null, "Cleared download tasks list through console command");
                break;
            case MEMQ:
                DownloadQueueManager dlm = DownloadQueueManager.getInstance();
                dlm.clearMemQueue();
                break;
            case NODEQ:
                // dlm was declared in the MEMQ case, and switch cases share one scope, so the
                // NODEQ case only reassigns it.
                dlm = DownloadQueueManager.getInstance();
                try {
                    dlm.clearTaskList();
                } catch (CoreDatabaseException e) {
                    stdout.println("Error clearing the task node list: " + e.getMessage());
                }
                break;
        }
    }

    /**
     * Unlike "failure enum", this lists every task whatever its wait state, as path, task set and
     * state, and unregisters the temporary controller in finally.
     */
    private void performControllerTaskDump()
    {
        if (nextStringArg("").equalsIgnoreCase("")) {
            NetworkTaskController controller = new NetworkTaskControllerImpl();
            try {
                java.util.List<NetworkTask> tasks = controller.getTasks();
                Collections.sort(tasks);
                for (NetworkTask task : tasks)
                    stdout.println("  " + task.getId().getPath() + " (" + task.getTaskSet() + ") " + task.getWaitState());
            } finally {
                controller.unregister();
            }
        } else
            doDownloadHelp();
    }

    /**
     * The node argument is read before the try, so a bad node reaches builtinMain's catch with
     * exit code 2. Errors after that point are printed to stderr and swallowed, so the caller
     * still returns 0. Only category 256 nodes are processed.
     */
    private void performPreserveHistory()
    {
        CoreNode node = nextNodeArg();
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5);
            node = session.getCorrespondingCoreNode(node);

            stdout.println("Running Preserve History  ...");
            if (node.isInCategory(256))
            {
                CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
                Connection connection = ConnectionManager.connectTo(node).getConnection();
                BACnetDeviceUtilities util = BACnetDeviceUtilities.createUtility(connection, device);
                StaticBindingUtility.bindDevice(device);
                try {
                    util.preserveBAVParameterHistory(node);
                } finally {
                    StaticBindingUtility.removeBindingIfNecessary(device);
                }
                stdout.println("Done.");
            }
            else
            {
                stdout.println("No action.  This only works on BACnet devices.");
            }
        } catch (Exception ex)
        {
            stderr.println(ex.toString());
            return;
        } finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * Prints the count of active or pending items as reported by the queue manager singleton.
     */
    private void performDownloadCount() {
        DownloadQueueManager dlQM = DownloadQueueManager.getInstance();
        stdout.println("Number of active or pending download items:"+ dlQM.activeOrPendingDownloadCount());
    }

}
