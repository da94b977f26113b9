package com.callazo.green.core.download.api;

/**
 * Work on the network for one device (a download, an upload): what it carries and how far it is.
 */
public class NetworkTask implements Comparable<NetworkTask> {
    private final NetworkTaskId id;
    private volatile TaskSet taskSet;
    private volatile int percent;
    protected volatile NetworkWaitState waitState = NetworkWaitState.initial;
    private volatile int priority;
    private volatile String failureDetails;
    private volatile String stageDetails;
    private volatile NetworkResults networkResults;

    public NetworkTask(NetworkTaskId id, TaskSet taskSet) {
        this.id = id;
        this.taskSet = taskSet;
    }

    /** A task of no task set yet (see setTaskSet), as a task factory makes it. */
    public NetworkTask(NetworkTaskId id) {
        this(id, TaskSet.NONE);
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

    public NetworkTask setWaitState(NetworkWaitState waitState) {
        this.waitState = waitState;
        return this;
    }

    public void setTaskSet(TaskSet taskSet) {
        this.taskSet = taskSet;
    }

    /** The task's place in the queue: a higher number runs first. */
    public int getPriority() {
        return priority;
    }

    public NetworkTask setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Why the task failed; null unless it did. */
    public String getFailureDetails() {
        return failureDetails;
    }

    public void setFailureDetails(String failureDetails) {
        this.failureDetails = failureDetails;
    }

    /** The step the task is at ("writing the index file"); null before it runs. */
    public String getStageDetails() {
        return stageDetails;
    }

    public void setStageDetails(String stageDetails) {
        this.stageDetails = stageDetails;
    }

    /** What the steps done so far gave; null before the task runs. */
    public NetworkResults getNetworkResults() {
        return networkResults;
    }

    public void setNetworkResults(NetworkResults networkResults) {
        this.networkResults = networkResults;
    }

    /** Takes over the state of another task of the same id (a task the engine runs). */
    public void copyStateFrom(NetworkTask other) {
        taskSet = other.taskSet;
        percent = other.percent;
        priority = other.priority;
        failureDetails = other.failureDetails;
        stageDetails = other.stageDetails;
        networkResults = other.networkResults;
        setWaitState(other.waitState);
    }

    /** Tasks sort by the path of their node. */
    public int compareTo(NetworkTask other) {
        return id.getPath().compareTo(other.id.getPath());
    }

    /** The part of its work a task is at, as pages name it (text key "NetworkStage_" and the name). */
    public enum Stage {
        /** not running */
        waiting,
        /** running, nothing done yet */
        starting,
        /** running, part of the work done */
        working,
        /** running, all work done */
        finishing
    }

    /** The stage of the task, from its wait state and how far it is. */
    public Stage getStage() {
        if (waitState != NetworkWaitState.active)
            return Stage.waiting;
        if (percent == 0)
            return Stage.starting;
        return percent >= 100 ? Stage.finishing : Stage.working;
    }

    /** Whether a task failed, as pages name it (text key "NetworkFailureType_" and the name). */
    public enum FailureType {
        none, failed
    }

    /** failed when the task ended failing (its failure details tell why), none otherwise. */
    public FailureType getFailureType() {
        return waitState == NetworkWaitState.failure ? FailureType.failed : FailureType.none;
    }

    /** How far the task is, 0 to 100. */
    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = Math.max(0, Math.min(100, percent));
    }
}
