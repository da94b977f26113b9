package com.callazo.green.core.download.api;

/**
 * Names a network task by the path of the device (or equipment) it works on.
 */
public class NetworkTaskId {
    private final String path;

    public NetworkTaskId(String path) {
        this.path = path;
    }

    /** The id of a task on the node. */
    public NetworkTaskId(com.callazo.green.core.data.CoreNode node) {
        this(node.getPath());
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NetworkTaskId && ((NetworkTaskId) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
