/*
 * Creates or looks up NetworkTaskItems by id and files them into NetworkTaskGroups held in a
 * NetworkTaskGroupList. Built from a group list alone, it has no session and makes items with
 * fixed model, name and icon, grouped by the thousands of the device number in the id path. Built
 * from a location node, it resolves the id path in the session tree, finds the group by walking up
 * from the task's device, and either reuses an item already in that group or builds one from the
 * device's definition and display path. In this mode an item counts as mine when its device is the
 * location or lies below it.
 */
package com.callazo.green.web.discovery.tasks;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.download.api.NetworkTaskFactory;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.pagebuilders.Icon;
import com.callazo.green.core.utility.ConditionCheck;
import com.callazo.green.core.utility.DeviceDefinition;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkTaskItemFactory implements NetworkTaskFactory
{
    /**
     * session and location stay null with the first constructor, which selects the first branch of
     * getNetworkTask.
     */
    CoreDataSession session;
    CoreNode location;
    NetworkTaskGroupList groupList;

    public NetworkTaskItemFactory(NetworkTaskGroupList groupList)
    {
        this.groupList = groupList;
    }

    public NetworkTaskItemFactory(CoreNode location)
    {
        this.groupList = new NetworkTaskGroupList();
        this.session = location.getSession();
        this.location = location;
    }

    public NetworkTaskGroupList getGroupList()
    {
        return groupList;
    }

    public NetworkTaskItem getNetworkTask(NetworkTaskId taskId)
    {
        if (session == null)
        {
            try
            {
                // A known id returns its existing item; otherwise a new item with fixed display
                // values is added to a group derived from the id.
                return groupList.getTaskById(taskId);
            }
            catch (CJException e)
            {
                NetworkTaskGroup group = getOrCreateTaskGroup(taskId);
                NetworkTaskItem task = new NetworkTaskItem(taskId);
                task.setModel("Model1");
                task.setName("Device X");
                task.setIcon("imageurl.gif");
                group.addTask(task);

                return task;
            }

        }
        else
        {
            try
            {
                // The task id's path is an expression resolved from the session root; a path that
                // fails to evaluate yields a bare item below.
                CoreNode taskNode = session.getRoot().evalToNode(taskId.getPath());

                NetworkTaskGroup group = getOrCreateTaskGroup(taskNode);
                try
                {
                    // An item already filed under this group is reused, so repeated lookups return
                    // the same object.
                    return group.getTaskById(taskId);
                }
                catch (CJException e)
                {
                    NetworkTaskItem task = new NetworkTaskItem(taskId);

                    try
                    {
                        // A CoreNotFoundException from any step in this block drops to the
                        // fallback below, which uses the node's own name.
                        CoreHWDevice device = (CoreHWDevice)taskNode.findMyDevice();
                        task.setIcon(Icon.getIconUrl(taskNode));
                        DeviceDefinition definition = device.getDeviceDefinition();
                        String model = definition.getNode(taskNode.getSession()).getDisplayName();
                        task.setModel(model);
                        task.setMine(isMyTask(device));
                        String name;
                        // The device's display path is made relative to the group's. Equal paths
                        // fall back to the device name, and a matching prefix is cut, so group ' /
                        // Site / Net' and device ' / Site / Net / Box' give ' / Box'.
                        name = getDisplayPathToNetworkRoot(device);
                        if (name.equals(group.getDisplayPath()))
                            name = device.getDisplayName();
                        else if (name.startsWith(group.getDisplayPath()))
                            name = name.substring(group.getDisplayPath().length());
                        // For nodes in either of the two categories, the node's own display name
                        // is appended, so ' / Box' becomes ' / Box / ' followed by that name.
                        if (taskNode.isInCategory(8192) || taskNode.isInCategory(1048576)) name = name + " / " + taskNode.getDisplayName();
                        task.setName(name);
                    }
                    catch (CoreNotFoundException e1)
                    {
                        task.setName(taskNode.getDisplayName());
                        task.setIcon(Icon.getIconUrl(taskNode));
                        // Without a device, the item is mine only when the factory's location is
                        // the network tree itself.
                        task.setMine(location.getPath().equals("/trees/network"));
                        task.setModel("");
                    }

                    // If the group is NULL_GROUP this add is ignored, so the item is not kept and
                    // each later call builds a new one.
                    group.addTask(task);
                    return task;
                }
            }
            catch (CoreExpressionException e)
            {
                // The bare item has no display data and is not added to any group.
                return new NetworkTaskItem(taskId);
            }
        }
    }

    private NetworkTaskGroup getOrCreateTaskGroup(CoreNode taskNode)
    {
        try
        {
            // Nodes of type 68 all share one group with a fixed id; other nodes are grouped by
            // getGroupNode, and a CoreNotFoundException there falls back to NULL_GROUP.
            if (taskNode.getNodeType() == 68)
                return getOrCreateTaskGroupForHS(taskNode);

            return getOrCreateTaskGroupForNetTree(taskNode);
        }
        catch (CoreNotFoundException e)
        {
            return NetworkTaskGroup.NULL_GROUP;
        }
    }

    private NetworkTaskGroup getOrCreateTaskGroupForHS(CoreNode hsNode)
    {
        NetworkTaskId groupId = new NetworkTaskId("/trees/network.group");

        try
        {
            return groupList.getGroupById(groupId);
        }
        catch (CJException e)
        {
            NetworkTaskGroup group = new NetworkTaskGroup(groupId);
            // The display path comes from whichever node first created the shared group.
            group.setDisplayPath(hsNode.getDisplayPath());
            groupList.addGroup(group);
            return group;
        }
    }

    private NetworkTaskGroup getOrCreateTaskGroupForNetTree(CoreNode node) throws CoreNotFoundException
    {
        CoreNode groupNode = getGroupNode(node);
        // The .group suffix keeps the group id apart from the node's own path; getPath on the
        // group strips it again.
        NetworkTaskId groupId = new NetworkTaskId(groupNode.getPath() + ".group");

        try
        {
            return groupList.getGroupById(groupId);
        }
        catch (CJException e)
        {
            NetworkTaskGroup group = new NetworkTaskGroup(groupId);
            group.setDisplayPath(getDisplayPathToNetworkRoot(groupNode));
            groupList.addGroup(group);
            return group;
        }
    }

    private String getDisplayPathToNetworkRoot(CoreNode node)
    {
        // A tree root is named by its display name alone; deeper nodes get a ' / '-joined path
        // that stops below the tree root.
        if (TreeType.isTreeRoot(node))
            return node.getDisplayName();

        StringBuilder builder = new StringBuilder();
        buildDisplayNamePath(node, builder);
        return builder.toString();
    }

    private void buildDisplayNamePath(CoreNode node, StringBuilder buf)
    {
        // Recursion builds the parent's part first, so names appear from root to leaf, and the
        // tree root or repository root adds nothing. A node C under B under a tree root yields ' /
        // B / C', with a leading separator. A missing display name falls back to the reference
        // name.
        boolean appendMyName = !node.isRootNode() && !TreeType.isTreeRoot(node);
        if (appendMyName)
        {
            buildDisplayNamePath(node.getParent(), buf);
            buf.append(" / ");
            String name = node.getAttribute(CoreNode.DISPLAY_NAME);
            if (name == null)
                name = node.getReferenceName();
            buf.append(name);
        }
    }


    private NetworkTaskGroup getOrCreateTaskGroup(NetworkTaskId id)
    {
        // Because .* is greedy, the match is the last 'device' that is followed by digits. The
        // path must contain one, since find() is not checked and group(1) otherwise throws
        // IllegalStateException. Example: '.../device2345' gives 2345, which integer division by
        // 1000 turns into 2, and the group id 'group2000'.
        Pattern DEV_NUM = Pattern.compile(".*device([0-9]+)");
        Matcher match = DEV_NUM.matcher(id.getPath());
        match.find();
        String num= match.group(1);
        int number = Integer.parseInt(num);
        number = number / 1000;
        NetworkTaskId groupId = new NetworkTaskId("group" + number + "000");

        try
        {
            return groupList.getGroupById(groupId);
        }
        catch (CJException e)
        {
            NetworkTaskGroup group = new NetworkTaskGroup(groupId);
            group.setDisplayPath("Fake / Path / Network " + number);
            groupList.addGroup(group);
            return group;
        }

    }

    /**
     * Walks from the node, or from its device for the two categories, up to the first site (or the
     * tree's root, for a node below no site). The group node is the first of these that exists: the
     * router, the network tree when SimpleNetTree is supported, the network, then the site or root.
     */
    private CoreNode getGroupNode(CoreNode node) throws CoreNotFoundException
    {
        CoreNode group = node;

        if (node.isInCategory(8192) || node.isInCategory(1048576))
            group = node.findMyDevice();

        CoreNode router = null;
        CoreNode network = null;
        CoreNode parent = group;

        // Going upward, each match overwrites router and network, so each ends as the match
        // nearest the site or root, not the one nearest the start node.
        while (!isSite(parent) && !TreeType.isTreeRoot(parent))
        {
            if (isRouter(parent))
                router = parent;
            if (isNetwork(parent))
                network = parent;

            parent = parent.getParent();
        }

        if (router != null)
            return router;

        // When the feature is supported, the network tree node replaces any network, site or root
        // found here, though a router still takes precedence.
        if (Feature.SimpleNetTree.isSupported())
             return node.getSession().getRoot().getChild("trees").getChild("network");

        if (network != null)
            return network;

        return parent;
    }

    private boolean isNetwork(CoreNode node)
    {
        return node.getNodeType() == 202 || node.getNodeType() == 300;
    }

    private boolean isSite(CoreNode node)
    {
        return node.getNodeType() == 105;
    }

    private boolean isRouter(CoreNode node)
    {
        // Type 233 counts as a router unless it is a uni device; nodes in category 1048576 take
        // their parent's answer, recursively.
        if (node.getNodeType() == 233)
            return !ConditionCheck.isUniDevice(node);
        
        if (node.isInCategory(1048576))
            return isRouter(node.getParent());
        
        return node.getNodeType() == 231 || node.getNodeType() == 305;
    }

    private boolean isMyTask(CoreNode taskNode)
    {
        // The location itself or any node below it counts as mine; the factory passes the device
        // here, not the task node.
        return location.equals(taskNode) || location.isAncestorOf(taskNode);
    }
}
