package com.callazo.green.core.download.impl;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.download.api.DownloadAction;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.ui.UserSession;

import java.util.Collection;

/**
 * A user's access to the downloads of devices. Adding a pending download marks the devices
 * (their attribute "pendingdownload" names what is to be downloaded) for the download engine;
 * resuming downloads needs the engine, which this server does not have, so it is refused.
 */
public class Downloader {
    /** The kind of node iterative actions work on: devices. */
    public static final int DEVICES = 1;
    static final NodeAttribute PENDING_DOWNLOAD = NodeAttribute.lookup("pendingdownload");

    private final UserSession session;

    public Downloader(UserSession session) {
        this.session = session;
    }

    /** Marks the nodes' devices as waiting for a download of the task set. */
    public DownloadAction getAddPendingAction(final TaskSet taskSet) {
        return new BatchAction() {
            public void performAction(CoreNode node) throws IllegalNetworkTaskException {
                CoreNode device = node;
                try {
                    if (!node.isInCategory(4096))
                        device = node.findMyDevice();
                    device.setAttribute(PENDING_DOWNLOAD, taskSet.name());
                } catch (com.callazo.green.common.CJException e) {
                    throw new IllegalNetworkTaskException("No device to download for " + node.getPath() + ": " + e.getMessage());
                }
            }
        };
    }

    /** Starts the pending downloads of the nodes; refused, as this server has no download engine. */
    public DownloadAction getResumeAction(TaskSet taskSet) {
        return new BatchAction() {
            public void performAction(CoreNode node) throws IllegalNetworkTaskException {
                throw new IllegalNetworkTaskException("This server has no download engine to download " + node.getPath());
            }
        };
    }

    public void close() {
    }

    private abstract class BatchAction implements DownloadAction {
        public void performActionIteratively(Collection<String> paths, int kind) throws IllegalNetworkTaskException {
            for (String path : paths) {
                CoreNode node;
                try {
                    node = session.getCurrentLocation() != null
                            ? session.getCurrentLocation().getSession().getExpectedNode(path)
                            : null;
                } catch (com.callazo.green.core.data.CoreIntegrityException e) {
                    node = null;
                }
                if (node == null)
                    throw new IllegalNetworkTaskException("No node " + path);
                if (kind != DEVICES || node.isInCategory(4096))
                    performAction(node);
            }
        }

        public void completedActions() {
        }
    }
}
