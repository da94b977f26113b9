package com.callazo.green.core.download.impl;

import com.callazo.green.core.download.DownloadQueueManager;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskController;
import com.callazo.green.core.download.api.NetworkTaskFactory;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskListener;
import com.callazo.green.core.ui.UserSession;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A controller registered with the download service from its making until unregister: the tasks
 * it asked for (made by its factory) take over the state of the service's tasks of their ids as
 * that changes, and its listener is told each time.
 */
public class NetworkTaskControllerImpl implements NetworkTaskController {
    private static final AtomicInteger count = new AtomicInteger();

    private final NetworkTaskFactory factory;
    private final NetworkTaskListener listener;
    private final String id;
    private final UserSession user;
    private final Map<NetworkTaskId, NetworkTask> followed = new ConcurrentHashMap<NetworkTaskId, NetworkTask>();

    /** A controller that only lists the tasks. */
    public NetworkTaskControllerImpl() {
        this(new NetworkTaskImplFactory(), new NetworkTaskListenerImpl(), "ctrl" + count.incrementAndGet(), null);
    }

    public NetworkTaskControllerImpl(NetworkTaskFactory factory, NetworkTaskListener listener, String id, UserSession user) {
        this.factory = factory;
        this.listener = listener;
        this.id = id;
        this.user = user;
        DownloadQueueManager.getInstance().register(this);
    }

    public String getId() {
        return id;
    }

    public List<NetworkTask> getTasks() {
        return DownloadQueueManager.getInstance().getTaskCopies();
    }

    public NetworkTask getTask(NetworkTaskId taskId) {
        NetworkTask task = factory.getNetworkTask(taskId);
        NetworkTask running = DownloadQueueManager.getInstance().getTask(taskId);
        if (running != null)
            task.copyStateFrom(running);
        followed.put(taskId, task);
        return task;
    }

    public void unregister() {
        DownloadQueueManager.getInstance().unregister(this);
        followed.clear();
    }

    /** Called by the download service when its task changed. */
    public void taskChanged(NetworkTask running) {
        NetworkTask task = followed.get(running.getId());
        if (task == null)
            return;
        task.copyStateFrom(running);
        listener.update(task);
    }
}
