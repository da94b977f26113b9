package com.callazo.green.core.download.api;

import java.util.List;

/**
 * A watcher of the network tasks of the download engine: it lists them, and follows the tasks it
 * asked for (getTask) until it is unregistered.
 */
public interface NetworkTaskController {
    /** The controller's name. */
    String getId();

    /** A copy of every task the engine knows (queued, running, suspended, failed). */
    List<NetworkTask> getTasks();

    /** The controller's task of that id, told of the engine's task of the id from now on. */
    NetworkTask getTask(NetworkTaskId id);

    /** Stops following tasks. */
    void unregister();
}
