package com.callazo.green.core.download.impl;

import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;

/**
 * A network task as a task factory makes it for a controller to follow: of its id, with no task
 * set yet; pages extend it with what they show of the task.
 */
public class NetworkTaskImpl extends NetworkTask {
    public NetworkTaskImpl(NetworkTaskId id) {
        super(id);
    }
}
