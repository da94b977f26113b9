package com.callazo.green.core.download.impl;

import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskFactory;
import com.callazo.green.core.download.api.NetworkTaskId;

/**
 * Makes a plain task for each id a controller asks for.
 */
public class NetworkTaskImplFactory implements NetworkTaskFactory {
    public NetworkTask getNetworkTask(NetworkTaskId taskId) {
        return new NetworkTask(taskId);
    }
}
