package com.callazo.green.core.download.api;

/**
 * Makes (or finds) the task object a controller keeps for a task id.
 */
public interface NetworkTaskFactory {
    NetworkTask getNetworkTask(NetworkTaskId taskId);
}
