package com.callazo.green.core.download;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;

/**
 * Asks the download service for downloads (see DownloadQueueManager).
 */
public class NetworkActionCommander {
    private NetworkActionCommander() {
    }

    /**
     * Queues a download of the flags to the target (added to its task when it has one).
     * @param audit whether the task is written to the audit log
     * @param first whether the task goes before the tasks queued without this
     * @throws IllegalNetworkTaskException when the target's task is running
     */
    public static void requestPendingDownload(NetworkTaskId id, DownloadTaskMasker masker, boolean audit, boolean first)
            throws IllegalNetworkTaskException {
        DownloadQueueManager.getInstance().request(id, masker, NetworkWaitState.pending, first, Operator.getRootOperator(), audit);
    }

    /**
     * Marks the target for a download of the flags that waits to be resumed; not audited.
     * @throws IllegalNetworkTaskException when the target's task is running
     */
    public static void requestSuspendedDownloadNoAudit(NetworkTaskId id, DownloadTaskMasker masker, CoreDataSession session)
            throws IllegalNetworkTaskException {
        DownloadQueueManager.getInstance().request(id, masker, NetworkWaitState.suspended, false, session.getOperator(), false);
    }

    /** Takes every task that does not run out of both queues. */
    public static void clearDownloadTasks() throws IllegalNetworkTaskException {
        DownloadQueueManager.getInstance().clearAll();
    }
}
