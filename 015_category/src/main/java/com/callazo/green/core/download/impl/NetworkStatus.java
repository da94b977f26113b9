package com.callazo.green.core.download.impl;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which devices have network tasks running (downloads, uploads). Tasks are listed here while they
 * run, keyed by the path of their device; a device is busy while it has one, and equipment is busy
 * while its device is.
 */
public class NetworkStatus {
    private static final Map<String, NetworkTask> running = new ConcurrentHashMap<String, NetworkTask>();

    /** Lists a task as running. */
    public static void taskStarted(NetworkTask task) {
        running.put(task.getId().getPath(), task);
    }

    /** Takes a task off the list. */
    public static void taskEnded(NetworkTask task) {
        running.remove(task.getId().getPath(), task);
    }

    /** The task running for the node (the equipment's device for equipment). */
    public NetworkTask getTaskFor(CoreNode node) throws NetworkTaskNotFoundException {
        NetworkTask task = running.get(devicePath(node));
        if (task == null)
            throw new NetworkTaskNotFoundException("No network task for " + node.getPath());
        return task;
    }

    public boolean isDeviceBusy(CoreHWDevice device) {
        return running.containsKey(device.getPath());
    }

    public boolean isDeviceAffected(CoreHWDevice device) {
        return isDeviceBusy(device);
    }

    public boolean isEquipmentBusy(CoreEquipmentNode equipment) {
        return running.containsKey(devicePath(equipment));
    }

    /** Whether any device of the device's network has a task. */
    public boolean isMyNetworkBusy(CoreHWDevice device) {
        CoreNode network = device.getParent();
        return network != null && isDescendantBusy(network);
    }

    /** Whether a task runs for the node or for a device below it. */
    public boolean isDescendantBusy(CoreNode node) {
        String prefix = node.getPath().equals("/") ? "/" : node.getPath() + "/";
        for (String path : running.keySet()) {
            if (path.equals(node.getPath()) || path.startsWith(prefix))
                return true;
        }
        return false;
    }

    /** Whether a task runs for a device of the network (or of a network below it). */
    public boolean isNetworkBusy(com.callazo.green.core.data.CoreNetwork network) {
        return isDescendantBusy(network);
    }

    /** Whether any of the nodes (devices or equipment) is busy. */
    public boolean isAnyBusy(Collection<? extends CoreNode> nodes) {
        for (CoreNode node : nodes) {
            if (running.containsKey(devicePath(node)))
                return true;
        }
        return false;
    }

    /** Whether any task runs. */
    public boolean isAnythingBusy() {
        return !running.isEmpty();
    }

    /** Whether a task works on a device reached through the controller's local (Rnet) port. */
    public boolean isRnetBusy() {
        for (NetworkTask task : running.values()) {
            if (task.getId().getPath().contains("/rnet"))
                return true;
        }
        return false;
    }

    private static String devicePath(CoreNode node) {
        if (node instanceof CoreEquipmentNode) {
            try {
                return node.findMyDevice().getPath();
            } catch (CoreNotFoundException e) {
                return node.getPath();
            }
        }
        return node.getPath();
    }
}
