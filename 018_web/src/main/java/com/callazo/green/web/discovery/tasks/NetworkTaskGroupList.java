package com.callazo.green.web.discovery.tasks;

import com.callazo.green.common.CJException;
import com.callazo.green.core.download.api.NetworkTaskId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The groups of network tasks of a download page (see NetworkTaskItemFactory), by id.
 */
public class NetworkTaskGroupList {
    private final Map<NetworkTaskId, NetworkTaskGroup> groups = new LinkedHashMap<NetworkTaskId, NetworkTaskGroup>();

    /** The groups in their order (see NetworkTaskGroup.compareTo), as a copy. */
    public synchronized List<NetworkTaskGroup> getGroups() {
        List<NetworkTaskGroup> sorted = new ArrayList<NetworkTaskGroup>(groups.values());
        Collections.sort(sorted);
        return sorted;
    }

    /** @throws CJException when there is no group of the id */
    public synchronized NetworkTaskGroup getGroupById(NetworkTaskId id) throws CJException {
        NetworkTaskGroup group = groups.get(id);
        if (group == null)
            throw new CJException("No network task group " + id);
        return group;
    }

    public synchronized void addGroup(NetworkTaskGroup group) {
        groups.put(group.getId(), group);
    }

    public synchronized void removeGroup(NetworkTaskGroup group) {
        groups.remove(group.getId());
    }

    /** The task of the id in whichever group holds it. @throws CJException when none does */
    public synchronized NetworkTaskItem getTaskById(NetworkTaskId id) throws CJException {
        for (NetworkTaskGroup group : groups.values()) {
            try {
                return group.getTaskById(id);
            } catch (CJException notInThisGroup) {
                // look in the next group
            }
        }
        throw new CJException("No network task " + id);
    }
}
