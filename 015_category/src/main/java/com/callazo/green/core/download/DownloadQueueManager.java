package com.callazo.green.core.download;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.impl.NetworkTaskControllerImpl;
import com.callazo.green.serviceframework.ServiceWorkerFutureTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The download service's queues. Each download task has a task node below TASKS_NODE (the node
 * queue, "nodeq": its flags, target path, wait state, priority and whether it is being
 * downloaded), and while it waits to run or runs, an entry in the in-memory queue ("memq") that
 * the service's one worker thread takes in order and carries out (see DownloadProcessorFactory).
 * A device has at most one task: asking again adds flags to it. A task that ends well goes away;
 * a failed one stays, in the failure state, until it is resumed or the failures are cleared.
 * While a task runs, its target has the task's first flag letter as its status (see
 * DeviceEquipmentStatusList).
 */
public class DownloadQueueManager {
    private static final CJTrace trace = new CJTrace(DownloadQueueManager.class);

    /** The node below which the task nodes lie. */
    public static final String TASKS_NODE = "/system/downloadtasks";

    private static final DownloadQueueManager instance = new DownloadQueueManager();

    /** Every task by the path of its target. */
    private final Map<String, NetworkServiceRequest> requests = new LinkedHashMap<String, NetworkServiceRequest>();
    private static final List<ServiceWorkerFutureTask<NetworkServiceRequest>> memq = new ArrayList<ServiceWorkerFutureTask<NetworkServiceRequest>>();
    private final List<NetworkTaskControllerImpl> controllers = new CopyOnWriteArrayList<NetworkTaskControllerImpl>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "download service");
        t.setDaemon(true);
        return t;
    });

    private DownloadQueueManager() {
    }

    public static DownloadQueueManager getInstance() {
        return instance;
    }

    // ---- asking for tasks

    /**
     * Makes the target's task, or adds the flags to the task it has, in the wait state given
     * (pending queues it to run, suspended keeps it back).
     * @throws IllegalNetworkTaskException when the target's task is running
     */
    public synchronized NetworkServiceRequest request(NetworkTaskId id, DownloadTaskMasker masker, NetworkWaitState state, boolean first,
                                               Operator operator, boolean audit) throws IllegalNetworkTaskException {
        NetworkServiceRequest request = requests.get(id.getPath());
        if (request != null && request.getWaitState().isActive())
            throw new IllegalNetworkTaskException(id.getPath() + " is being downloaded (" + request.getMasker() + ")");
        if (request == null) {
            String nodePath = TASKS_NODE + "/task" + System.nanoTime();
            CoreDatabaseServer.putNode(nodePath, "");
            request = new NetworkServiceRequest(id, masker, CoreDatabaseServer.getDbid(nodePath), operator, audit);
            requests.put(id.getPath(), request);
            putAttribute(request, "target", id.getPath());
        } else {
            request.setMasker(request.getMasker().merge(masker));
            request.setAudited(request.isAudited() || audit);
        }
        if (first)
            request.getTask().setPriority(1);
        putAttribute(request, "task", request.getMasker().toString());
        putAttribute(request, "priority", String.valueOf(request.getPriority()));
        if (state == NetworkWaitState.pending)
            queue(request);
        else if (!request.getWaitState().isActivelyQueued())
            setState(request, state);
        if (request.isAudited())
            NetworkAuditor.audit(operator, id.getPath(), "Download (" + request.getMasker() + ") " + state);
        return request;
    }

    /** Puts the task into the in-memory queue (a queued one stays where it is). */
    private void queue(NetworkServiceRequest request) {
        for (ServiceWorkerFutureTask<NetworkServiceRequest> entry : memq) {
            if (entry.getRequest() == request)
                return;
        }
        request.getTask().setFailureDetails(null);
        setState(request, NetworkWaitState.pending);
        ServiceWorkerFutureTask<NetworkServiceRequest> entry = new ServiceWorkerFutureTask<NetworkServiceRequest>(request, () -> run(request));
        if (request.getPriority() > 0) {
            int at = 0;
            while (at < memq.size() && memq.get(at).getRequest().getPriority() > 0)
                at++;
            memq.add(at, entry);
        } else {
            memq.add(entry);
        }
        worker.execute(() -> runNext());
    }

    /** Runs the first task waiting in the in-memory queue. */
    private void runNext() {
        ServiceWorkerFutureTask<NetworkServiceRequest> next = null;
        synchronized (this) {
            for (ServiceWorkerFutureTask<NetworkServiceRequest> entry : memq) {
                if (entry.getRequest().getWaitState() == NetworkWaitState.pending) {
                    next = entry;
                    break;
                }
            }
            if (next == null)
                return;
            setState(next.getRequest(), NetworkWaitState.active);
            putAttribute(next.getRequest(), "isbeingdownloaded", "true");
            putStatus(next.getRequest(), true);
        }
        next.run();
    }

    private void run(NetworkServiceRequest request) {
        NetworkTask task = request.getTask();
        String failure = null;
        try {
            DownloadProcessorFactory.process(request, this);
        } catch (Exception e) {
            if (trace.general) trace.error("Download of " + request.getId() + " failed", e);
            failure = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        synchronized (this) {
            memq.removeIf(entry -> entry.getRequest() == request);
            putStatus(request, false);
            if (failure == null) {
                task.setPercent(100);
                removeTask(request);
                setState(request, NetworkWaitState.done);
            } else {
                task.setFailureDetails(failure);
                putAttribute(request, "isbeingdownloaded", "false");
                putAttribute(request, "failuredetails", failure);
                setState(request, NetworkWaitState.failure);
            }
            notifyAll();
        }
        if (request.isAudited())
            NetworkAuditor.audit(request.getOperator(), request.getId().getPath(), "Download (" + request.getMasker() + ") "
                    + (failure == null ? "done" : "failed: " + failure));
    }

    // ---- changing tasks

    /** Holds a waiting or failed task back. */
    public synchronized void suspend(String path) {
        NetworkServiceRequest request = requests.get(path);
        if (request == null || request.getWaitState().isActive())
            return;
        memq.removeIf(entry -> entry.getRequest() == request);
        setState(request, NetworkWaitState.suspended);
    }

    /** Queues a held-back, failed or unqueued task to run. */
    public synchronized void resume(String path) {
        NetworkServiceRequest request = requests.get(path);
        if (request != null && !request.getWaitState().isActive())
            queue(request);
    }

    /**
     * Takes the task out of both queues.
     * @throws IllegalNetworkTaskException when it is running
     */
    public synchronized void cancel(String path) throws IllegalNetworkTaskException {
        NetworkServiceRequest request = requests.get(path);
        if (request == null)
            return;
        if (request.getWaitState().isActive())
            throw new IllegalNetworkTaskException(path + " is being downloaded and can't be cancelled");
        memq.removeIf(entry -> entry.getRequest() == request);
        removeTask(request);
        setState(request, NetworkWaitState.initial);
        notifyAll();
    }

    /** The tasks whose target is the node or lies below it. */
    public synchronized List<String> pathsAtOrBelow(String path) {
        List<String> paths = new ArrayList<String>();
        String prefix = path.equals("/") ? "/" : path + "/";
        for (String target : requests.keySet()) {
            if (target.equals(path) || target.startsWith(prefix))
                paths.add(target);
        }
        return paths;
    }

    // ---- what the commands show and clear

    /** The task nodes, as nodes of the session. */
    public List<CoreNode> getAllDownloadTasks(CoreDataSession session) throws CoreDatabaseException {
        List<CoreNode> nodes = new ArrayList<CoreNode>();
        if (CoreDatabaseServer.getNodeValue(TASKS_NODE) == null)
            return nodes;
        for (String path : CoreDatabaseServer.getChildPaths(TASKS_NODE)) {
            if (path.substring(path.lastIndexOf('/') + 1).startsWith("~"))
                continue;
            try {
                nodes.add(session.getRoot().evalToNode(path));
            } catch (CoreExpressionException e) {
                // removed meanwhile
            }
        }
        return nodes;
    }

    /** A copy of the in-memory queue, in the order its entries run. */
    public static List<ServiceWorkerFutureTask<NetworkServiceRequest>> getMemQueueCopy() {
        synchronized (instance) {
            return new ArrayList<ServiceWorkerFutureTask<NetworkServiceRequest>>(memq);
        }
    }

    /** Empties the in-memory queue (a running task runs on); the task nodes stay. */
    public synchronized void clearMemQueue() {
        for (ServiceWorkerFutureTask<NetworkServiceRequest> entry : memq) {
            if (!entry.getRequest().getWaitState().isActive())
                setState(entry.getRequest(), NetworkWaitState.suspended);
        }
        memq.removeIf(entry -> !entry.getRequest().getWaitState().isActive());
        notifyAll();
    }

    /** Removes the task nodes; what the in-memory queue holds runs on. */
    public synchronized void clearTaskList() throws CoreDatabaseException {
        if (!CoreDatabaseServer.isDatabaseAvailable())
            throw new CoreDatabaseException("The core database is not available");
        CoreDatabaseServer.removeNode(TASKS_NODE);
        List<NetworkServiceRequest> queued = new ArrayList<NetworkServiceRequest>();
        for (ServiceWorkerFutureTask<NetworkServiceRequest> entry : memq)
            queued.add(entry.getRequest());
        requests.values().removeIf(request -> !queued.contains(request));
    }

    /** Takes the task of the target out of both queues; a running task runs on. */
    public void clearDownloadTaskForPath(String path) {
        try {
            cancel(path);
        } catch (IllegalNetworkTaskException e) {
            if (trace.general) trace.info(e.getMessage());
        }
    }

    /** Takes every task that does not run out of both queues, with the task nodes no task has (left from before a restart). */
    synchronized void clearAll() {
        List<String> running = new ArrayList<String>();
        for (NetworkServiceRequest request : new ArrayList<NetworkServiceRequest>(requests.values())) {
            if (!request.getWaitState().isActive()) {
                memq.removeIf(entry -> entry.getRequest() == request);
                removeTask(request);
                setState(request, NetworkWaitState.initial);
            } else {
                running.add(nodeOf(request));
            }
        }
        if (CoreDatabaseServer.getNodeValue(TASKS_NODE) != null) {
            for (String path : CoreDatabaseServer.getChildPaths(TASKS_NODE)) {
                if (!running.contains(path) && !path.substring(path.lastIndexOf('/') + 1).startsWith("~"))
                    CoreDatabaseServer.removeNode(path);
            }
        }
        notifyAll();
    }

    /** Takes the failed tasks out. */
    public synchronized void clearFailures() {
        for (NetworkServiceRequest request : new ArrayList<NetworkServiceRequest>(requests.values())) {
            if (request.getWaitState().isFailure()) {
                removeTask(request);
                setState(request, NetworkWaitState.initial);
            }
        }
    }

    /** How many tasks wait to run or run. */
    public synchronized int activeOrPendingDownloadCount() {
        int count = 0;
        for (NetworkServiceRequest request : requests.values()) {
            if (request.getWaitState().isActivelyQueued())
                count++;
        }
        return count;
    }

    // ---- tasks for controllers and downloaders

    /** The engine's task of the target; null when it has none. */
    public synchronized NetworkTask getTask(NetworkTaskId id) {
        NetworkServiceRequest request = requests.get(id.getPath());
        return request == null ? null : request.getTask();
    }

    /** Copies of every task. */
    public synchronized List<NetworkTask> getTaskCopies() {
        List<NetworkTask> copies = new ArrayList<NetworkTask>();
        for (NetworkServiceRequest request : requests.values()) {
            NetworkTask copy = new NetworkTask(request.getId());
            copy.copyStateFrom(request.getTask());
            copies.add(copy);
        }
        return copies;
    }

    /**
     * Waits until none of the tasks waits or runs.
     * @return false when the time ran out first
     */
    public synchronized boolean waitForTasks(List<NetworkTask> tasks, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            boolean busy = false;
            for (NetworkTask task : tasks)
                busy |= task.getWaitState().isActivelyQueued();
            if (!busy)
                return true;
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return false;
            wait(left);
        }
    }

    public void register(NetworkTaskControllerImpl controller) {
        controllers.add(controller);
    }

    public void unregister(NetworkTaskControllerImpl controller) {
        controllers.remove(controller);
    }

    /** Tells the controllers that the task changed. */
    void changed(NetworkServiceRequest request) {
        for (NetworkTaskControllerImpl controller : controllers)
            controller.taskChanged(request.getTask());
    }

    // ---- task nodes

    private void setState(NetworkServiceRequest request, NetworkWaitState state) {
        request.getTask().setWaitState(state);
        if (requests.get(request.getId().getPath()) == request)
            putAttribute(request, "waitstate", state.name());
        changed(request);
    }

    private void removeTask(NetworkServiceRequest request) {
        String node = nodeOf(request);
        if (node != null)
            CoreDatabaseServer.removeNode(node);
        requests.remove(request.getId().getPath(), request);
    }

    private static String nodeOf(NetworkServiceRequest request) {
        if (CoreDatabaseServer.getNodeValue(TASKS_NODE) == null)
            return null;
        for (String path : CoreDatabaseServer.getChildPaths(TASKS_NODE)) {
            if (String.valueOf(request.getDbid()).equals(CoreDatabaseServer.getNodeValue(path + "/~dbid")))
                return path;
        }
        return null;
    }

    /** Gives the task's target its status while the task runs, and takes it away after. */
    private static void putStatus(NetworkServiceRequest request, boolean running) {
        String target = request.getId().getPath();
        String flags = request.getMasker().toString();
        if (CoreDatabaseServer.getNodeValue(target) == null || flags.isEmpty())
            return;
        if (running)
            CoreDatabaseServer.putNode(target + "/" + DeviceEquipmentStatusList.STATUS_CHILD, flags.substring(0, 1));
        else
            CoreDatabaseServer.removeNode(target + "/" + DeviceEquipmentStatusList.STATUS_CHILD);
    }

    private static void putAttribute(NetworkServiceRequest request, String key, String value) {
        String node = nodeOf(request);
        if (node != null)
            CoreDatabaseServer.putNode(node + "/~" + key, value);
    }
}
