package com.callazo.green.core.download.api;

import com.callazo.green.core.data.CoreNode;

import java.util.Collection;

/**
 * Something a downloader does to nodes, one after the other; completedActions ends the batch.
 */
public interface DownloadAction {
    void performAction(CoreNode node) throws IllegalNetworkTaskException;

    /** Performs the action on each of the nodes that is of the kind (see Downloader.DEVICES). */
    void performActionIteratively(Collection<? extends CoreNode> nodes, int kind) throws IllegalNetworkTaskException;

    /** Performs the action on the node when it is of the kind (see Downloader.DEVICES). */
    void performActionSingly(CoreNode node, int kind) throws IllegalNetworkTaskException;

    /** Performs the action on the node and the nodes below it that are of the kind. */
    void performActionRecursively(CoreNode node, int kind) throws IllegalNetworkTaskException;

    void completedActions();
}
