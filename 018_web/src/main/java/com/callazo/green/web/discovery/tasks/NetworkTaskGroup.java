/*
 * Groups network tasks under one group id, keeps per-state counters for the tasks marked as mine,
 * and takes the group's priority from its first task after sorting. Items call back into
 * updateCount and updatePriority when their wait state or priority changes, and addTask and
 * removeTask link and unlink them, so the counters follow membership. Mutation is guarded by the
 * tasks list's monitor. Priority is recomputed lazily, only when getTasks or getPriority runs
 * after a change. NULL_GROUP absorbs updates from items that belong to no group.
 */
package com.callazo.green.web.discovery.tasks;

import com.callazo.green.common.CJException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class NetworkTaskGroup implements Comparable
{
    /**
     * Shared group that ignores adds, display path changes and counter or priority updates, so an
     * item linked here can change state without touching any real group. getTaskById on it always
     * throws, because addTask never fills its map.
     */
    public static final NetworkTaskGroup NULL_GROUP = new NetworkTaskGroup(new NetworkTaskId("-"))
    {

        public NetworkTaskGroup addTask(NetworkTask task)
        {
            return this;
        }


        public String getDisplayPath()
        {
            return "...";
        }

        public NetworkTaskGroup setDisplayPath(String displayPath)
        {
            return this;
        }

        void updatePriority(int priority)
        {
        }

        void updateCount(NetworkWaitState previous, NetworkWaitState current)
        {
        }
    };

    /**
     * tasks is also the lock object for every synchronized block in the class; tasksById indexes
     * the same items by id.
     */
    List<NetworkTask> tasks = new ArrayList<NetworkTask>();
    HashMap<NetworkTaskId,NetworkTaskItem> tasksById = new HashMap<NetworkTaskId,NetworkTaskItem>();
    NetworkTaskId id;
    String displayPath;
    /**
     * Cached priority of the first task after the last sort. Because it starts as 0 and is only
     * refreshed by sortTasks, an empty group keeps whatever value it last held.
     */
    int priority;

    int activeCount = 0;
    int pendingCount = 0;
    int pausedCount = 0;
    int failedCount = 0;

    boolean priorityChanged = false;

    public NetworkTaskGroup(NetworkTaskId id)
    {
        this.id = id;
    }

    /**
     * Moves one task between counters by decrementing the counter for previous and incrementing
     * the one for current. States outside the four counted ones, such as initial and done, change
     * nothing. Example: a pending to active move gives pendingCount -1 and activeCount +1.
     */
    void updateCount(NetworkWaitState previous, NetworkWaitState current)
    {
        synchronized (tasks)
        {
            if (previous == NetworkWaitState.pending)
                pendingCount -= 1;
            else if (previous == NetworkWaitState.suspended)
                pausedCount -= 1;
            else if (previous == NetworkWaitState.active)
                activeCount -= 1;
            else if (previous == NetworkWaitState.failure)
                failedCount -= 1;

            if (current == NetworkWaitState.pending)
                pendingCount += 1;
            else if (current == NetworkWaitState.suspended)
                pausedCount += 1;
            else if (current == NetworkWaitState.active)
                activeCount += 1;
            else if (current == NetworkWaitState.failure)
                failedCount += 1;
        }
    }

    /**
     * The argument is not stored; it only marks the cached priority stale, so the next sortTasks
     * re-sorts and reads the priority from the first task.
     */
    void updatePriority(int priority)
    {
        synchronized (tasks)
        {
            priorityChanged = true;
        }
    }

    public int getActiveCount()
    {
        return activeCount;
    }

    public int getPendingCount()
    {
        return pendingCount;
    }

    public int getPausedCount()
    {
        return pausedCount;
    }

    public int getFailedCount()
    {
        return failedCount;
    }

    public int getTotalCount()
    {
        // The sum covers only mine tasks that are in one of the four counted states.
        return getActiveCount() + getPendingCount() + getPausedCount() + getFailedCount();
    }

    public List<NetworkTask> getTasks()
    {
        synchronized (tasks)
        {
            // Returns a sorted, unmodifiable copy, so later changes to the group do not show in
            // the returned list.
            sortTasks();
            return Collections.unmodifiableList(new ArrayList<NetworkTask>(tasks));
        }
    }

    public NetworkTaskItem getTaskById(NetworkTaskId id) throws CJException
    {
        synchronized (tasks)
        {
            NetworkTaskItem task = tasksById.get(id);
            // A missing id is reported by exception rather than by null; the factory catches it to
            // create the item.
            if (task == null)
                throw new CJException("No active device with id " + id + " under network " + getDisplayPath());
            
            return task;
        }
    }

    public NetworkTaskGroup addTask(NetworkTask task)
    {
        synchronized (tasks)
        {
            // Every added task must be a NetworkTaskItem; any other type throws ClassCastException
            // before anything is stored.
            NetworkTaskItem item = (NetworkTaskItem)task;
            tasks.add(item);
            tasksById.put(item.getId(), item);
            item.setGroup(this);
            // Only mine tasks are counted; passing initial as the previous state means no counter
            // is decremented.
            if (item.isMine())
                updateCount(NetworkWaitState.initial, item.getWaitState());
            updatePriority(item.getPriority());
        }

        return this;
    }

    public NetworkTaskGroup removeTask(NetworkTaskItem task)
    {
        synchronized (tasks)
        {
            tasks.remove(task);
            tasksById.remove(task.getId());
            // Unlinked items point at NULL_GROUP, so their later state changes are absorbed
            // instead of altering this group's counters.
            task.setGroup(NULL_GROUP);
            if (task.isMine())
                updateCount(task.getWaitState(), NetworkWaitState.done);
            // A re-sort is forced only when the removed task may have supplied the cached
            // priority.
            if (task.getPriority() == priority)
                updatePriority(priority);
        }

        return this;
    }

    public NetworkTaskId getId()
    {
        return id;
    }

    public String getPath()
    {
        String path = id.getPath();
        // Strips the .group suffix that the factory appends, so /trees/network.group becomes
        // /trees/network.
        return path.endsWith(".group") ? path.substring(0, path.length() - ".group".length()) : path;
    }

    public boolean isActive()
    {
        synchronized (tasks)
        {
            return activeCount > 0;
        }
    }

    public int getPriority()
    {
        synchronized (tasks)
        {
            sortTasks();
            return priority;
        }
    }

    public String getDisplayPath()
    {
        return displayPath;
    }

    public NetworkTaskGroup setDisplayPath(String displayPath)
    {
        this.displayPath = displayPath;
        return this;
    }

    private void sortTasks()
    {
        synchronized (tasks)
        {
            if (priorityChanged)
            {
                // The tasks' natural ordering decides which task comes first and so sets the group
                // priority; an empty list leaves the previous value in place.
                Collections.sort(tasks);
                if (tasks.size() > 0)
                    priority = tasks.get(0).getPriority();
                priorityChanged = false;
            }
        }
    }

    public int compareTo(Object o)
    {
        if (o instanceof NetworkTaskGroup)
        {
            NetworkTaskGroup nas = (NetworkTaskGroup)o;
            // Empty groups order after non-empty ones, and two empty groups compare equal.
            if (tasks.isEmpty())
                return nas.tasks.isEmpty() ? 0 : 1;
            if (nas.tasks.isEmpty())
                return -1;

            // getPriority may sort each group's tasks as a side effect.
            int p1 = getPriority();
            int p2 = nas.getPriority();
            if (p1 == p2)
                return 0;

            // Lower priority values order first.
            return p1 - p2 > 0 ? 1 : -1;
        }
        // Any object that is not a group is treated as ordering after this one.
        return -1;
    }

    public String toString()
    {
        return getDisplayPath() + " (" + getId() + ") priority:" + getPriority();
    }
}
