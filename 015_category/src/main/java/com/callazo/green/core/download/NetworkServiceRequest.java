/*
 * Wraps one download request around the NetworkTask that holds its live state, so the id, wait
 * state, priority, task set and percent getters read straight from that task. Only the masker and
 * the audit flag can change after construction, and setMasker keeps the task's task set in step
 * with the masker.
 */
package com.callazo.green.core.download;

import com.callazo.green.core.data.Operator;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;

/**
 * One download task of the download service: the task the engine reports on, what it carries
 * (its flags), who asked for it, and the database id of its task node.
 */
public class NetworkServiceRequest {
    private final NetworkTask task;
    private final long dbid;
    private final Operator operator;
    /**
     * Volatile because setMasker and setAudited can replace these after construction, and other
     * threads must see the new values.
     */
    private volatile DownloadTaskMasker masker;
    private volatile boolean audit;

    NetworkServiceRequest(NetworkTaskId id, DownloadTaskMasker masker, long dbid, Operator operator, boolean audit) {
        // The task set is taken from the masker here, so masker must not be null.
        this.task = new NetworkTask(id, masker.toTaskSet());
        this.masker = masker;
        this.dbid = dbid;
        this.operator = operator;
        this.audit = audit;
    }

    public NetworkTaskId getId() {
        return task.getId();
    }

    public long getDbid() {
        return dbid;
    }

    public NetworkWaitState getWaitState() {
        return task.getWaitState();
    }

    public int getPriority() {
        return task.getPriority();
    }

    public TaskSet getTaskSet() {
        return task.getTaskSet();
    }

    public int getPercent() {
        return task.getPercent();
    }

    public NetworkTask getTask() {
        return task;
    }

    DownloadTaskMasker getMasker() {
        return masker;
    }

    void setMasker(DownloadTaskMasker masker) {
        // The task set is recomputed from the new masker, so getTaskSet and getMasker agree once
        // this returns.
        this.masker = masker;
        task.setTaskSet(masker.toTaskSet());
    }

    Operator getOperator() {
        return operator;
    }

    boolean isAudited() {
        return audit;
    }

    void setAudited(boolean audit) {
        this.audit = audit;
    }
}
