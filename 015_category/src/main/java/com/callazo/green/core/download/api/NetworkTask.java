package com.callazo.green.core.download.api;

/**
 * Work on the network for one device (a download, an upload): what it carries and how far it is.
 */
public class NetworkTask {
    private final NetworkTaskId id;
    private final TaskSet taskSet;
    private volatile int percent;
    private volatile NetworkWaitState waitState = NetworkWaitState.initial;

    public NetworkTask(NetworkTaskId id, TaskSet taskSet) {
        this.id = id;
        this.taskSet = taskSet;
    }

    public NetworkTaskId getId() {
        return id;
    }

    public TaskSet getTaskSet() {
        return taskSet;
    }

    public NetworkWaitState getWaitState() {
        return waitState;
    }

    public void setWaitState(NetworkWaitState waitState) {
        this.waitState = waitState;
    }

    /** How far the task is, 0 to 100. */
    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = Math.max(0, Math.min(100, percent));
    }
}
