package com.callazo.green.core.download.impl;

import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.download.DownloadQueueManager;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.api.DownloadAction;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A user's access to the download service (see DownloadQueueManager): actions that add download
 * tasks to run (pending) or to be resumed later (suspended), and resume, suspend or cancel them,
 * on nodes of a kind; and waiting for the tasks the downloader works with.
 */
public class Downloader {
    /** The kind of node actions work on: devices. */
    public static final int DEVICES = 1;
    /** Equipment. */
    public static final int EQUIPMENT = 2;
    /** Drivers. */
    public static final int DRIVERS = 3;
    /** Schedules (node type 68). */
    public static final int AFFECTED_SCHEDULES = 4;
    /** Every task whose target is the node or lies below it. */
    public static final int TASKS_ALL = 5;

    /** How long waitForComplete waits. */
    static final long WAIT_TIMEOUT_MILLIS = 30 * 60 * 1000L;

    private final UserSession session;
    private final List<NetworkTask> monitored = new ArrayList<NetworkTask>();

    public Downloader(UserSession session) {
        this.session = session;
    }

    private Operator operator() {
        return session == null ? Operator.getRootOperator() : session.getOperator();
    }

    private DownloadQueueManager service() {
        return DownloadQueueManager.getInstance();
    }

    /** Queues downloads of the task set to the nodes. */
    public DownloadAction getAddPendingAction(final TaskSet taskSet) {
        return new BatchAction() {
            void perform(String path) throws IllegalNetworkTaskException {
                monitor(service().request(new NetworkTaskId(path), new DownloadTaskMasker(taskSet), NetworkWaitState.pending, false, operator(), true).getTask());
            }
        };
    }

    /** Marks the nodes for downloads of the task set that wait to be resumed. */
    public DownloadAction getAddSuspendedAction(final TaskSet taskSet) {
        return new BatchAction() {
            void perform(String path) throws IllegalNetworkTaskException {
                monitor(service().request(new NetworkTaskId(path), new DownloadTaskMasker(taskSet), NetworkWaitState.suspended, false, operator(), true).getTask());
            }
        };
    }

    /** Queues the nodes' held-back or failed tasks to run; a node without one gets one of the task set (none for NONE). */
    public DownloadAction getResumeAction(final TaskSet taskSet) {
        return new BatchAction() {
            void perform(String path) throws IllegalNetworkTaskException {
                NetworkTask task = service().getTask(new NetworkTaskId(path));
                if (task == null && taskSet != TaskSet.NONE)
                    task = service().request(new NetworkTaskId(path), new DownloadTaskMasker(taskSet), NetworkWaitState.pending, false, operator(), true).getTask();
                else
                    service().resume(path);
                if (task != null)
                    monitor(task);
            }
        };
    }

    /** Holds the nodes' waiting tasks back. */
    public DownloadAction getSuspendAction(TaskSet taskSet) {
        return new BatchAction() {
            void perform(String path) {
                service().suspend(path);
            }
        };
    }

    /** Takes the nodes' tasks out of the queues. */
    public DownloadAction getCancelAction(TaskSet taskSet) {
        return new BatchAction() {
            void perform(String path) throws IllegalNetworkTaskException {
                service().cancel(path);
            }
        };
    }

    private void monitor(NetworkTask task) {
        synchronized (monitored) {
            if (!monitored.contains(task))
                monitored.add(task);
        }
    }

    /**
     * The service's task of the node, which the downloader then waits for too.
     * @throws NetworkTaskNotFoundException when the node has no task
     */
    public NetworkTask getMonitoredTask(CoreNode node) throws NetworkTaskNotFoundException {
        NetworkTask task = service().getTask(new NetworkTaskId(node));
        if (task == null)
            throw new NetworkTaskNotFoundException("No network task for " + node.getPath());
        monitor(task);
        return task;
    }

    /**
     * Queues the downloader's held-back tasks to run, then waits until none of its tasks waits or
     * runs.
     * @throws CJSyncTimeoutException when they have not ended after WAIT_TIMEOUT_MILLIS, or the wait is interrupted
     */
    public void waitForComplete() throws CJSyncTimeoutException {
        List<NetworkTask> tasks;
        synchronized (monitored) {
            tasks = new ArrayList<NetworkTask>(monitored);
        }
        for (NetworkTask task : tasks) {
            if (task.getWaitState() == NetworkWaitState.suspended)
                service().resume(task.getId().getPath());
        }
        try {
            if (!service().waitForTasks(tasks, WAIT_TIMEOUT_MILLIS))
                throw new CJSyncTimeoutException("The downloads have not ended after " + WAIT_TIMEOUT_MILLIS / 1000 + " seconds");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CJSyncTimeoutException("Waiting for the downloads was interrupted");
        }
    }

    /** Takes the failed tasks out of the queues. */
    public void clearAllFailures(CoreDataSession session) {
        service().clearFailures();
    }

    public void close() {
    }

    private static boolean isOfKind(CoreNode node, int kind) {
        switch (kind) {
            case DEVICES:
                return node.isInCategory(4096);
            case EQUIPMENT:
                return node instanceof CoreEquipmentNode || node.isInCategory(8192);
            case DRIVERS:
                return node.isInCategory(1048576);
            case AFFECTED_SCHEDULES:
                return node.getNodeType() == 68;
            default:
                return true;
        }
    }

    private abstract class BatchAction implements DownloadAction {
        abstract void perform(String path) throws IllegalNetworkTaskException;

        public void performAction(CoreNode node) throws IllegalNetworkTaskException {
            perform(node.getPath());
        }

        public void performActionSingly(CoreNode node, int kind) throws IllegalNetworkTaskException {
            if (kind == TASKS_ALL) {
                for (String path : service().pathsAtOrBelow(node.getPath()))
                    perform(path);
            } else if (isOfKind(node, kind)) {
                performAction(node);
            }
        }

        public void performActionRecursively(CoreNode node, int kind) throws IllegalNetworkTaskException {
            if (kind == TASKS_ALL) {
                performActionSingly(node, kind);
                return;
            }
            if (isOfKind(node, kind))
                performAction(node);
            for (CoreNode child : node.getChildren())
                performActionRecursively(child, kind);
        }

        public void performActionIteratively(Collection<? extends CoreNode> nodes, int kind) throws IllegalNetworkTaskException {
            for (CoreNode node : nodes)
                performActionSingly(node, kind);
        }

        public void completedActions() {
        }
    }
}
