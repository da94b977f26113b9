/*
 * Network task that carries display data (name, model and icon), a mine flag and a link to its
 * NetworkTaskGroup. The wait-state and priority setters report to the linked group around the call
 * to NetworkTaskImpl, so the group's counters and cached priority follow each change. A new item
 * points at NULL_GROUP until a group's addTask links it.
 */
package com.callazo.green.web.discovery.tasks;

import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.impl.NetworkTaskImpl;

public class NetworkTaskItem extends NetworkTaskImpl
{
    protected NetworkTaskGroup group = NetworkTaskGroup.NULL_GROUP;

    protected String name;
    protected String model;
    protected String icon;
    /**
     * Only mine items are counted by their group; the flag defaults to true.
     */
    protected boolean mine = true;

    public NetworkTaskItem(NetworkTaskId id)
    {
        super(id);

        model = "";
        name = "";
    }

    public boolean isMine()
    {
        return mine;
    }

    public NetworkTaskItem setMine(boolean mine)
    {
        this.mine = mine;
        return this;
    }

    public boolean isActive()
    {
        return getWaitState().isActive();
    }

    public String getModel()
    {
        return model;
    }

    public String getIcon()
    {
        return icon;
    }

    public NetworkTaskItem setIcon(String icon)
    {
        this.icon = icon;
        return this;
    }

    public NetworkTaskItem setModel(String model)
    {
        this.model = model;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public NetworkTaskItem setName(String name)
    {
        this.name = name;
        return this;
    }

    public NetworkTaskGroup getGroup()
    {
        return group;
    }

    public NetworkTaskItem setGroup(NetworkTaskGroup group)
    {
        // A null argument is replaced with NULL_GROUP, so group is never null and its methods can
        // be called without checks.
        if (group == null)
            group = NetworkTaskGroup.NULL_GROUP;
        
        this.group = group;
        return this;
    }

    public NetworkTask setWaitState(NetworkWaitState state)
    {
        // waitState still holds the old state here, so the group's counters must move before
        // super.setWaitState overwrites it. Only mine items report, matching addTask and
        // removeTask.
        if (group != null && isMine())
            group.updateCount(waitState, state);

        return super.setWaitState(state);
    }

    public NetworkTask setPriority(int priority)
    {
        // The priority is stored first, then the group marks its cached priority stale.
        NetworkTask result = super.setPriority(priority);

        if (group != null)
            group.updatePriority(priority);
        
        return result;
    }
}
