package com.callazo.green.core.sched;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.utility.CloneNodeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Schedule groups: groups of points scheduled together, kept in folders. Groups and folders are
 * made from their templates; a point belongs to a group when its attribute "groupreference" is
 * the group's path.
 */
public class ScheduleGroupBase {
    static final String GROUP_TEMPLATE = "/defs/core/new_schedulegroup";
    static final String FOLDER_TEMPLATE = "/defs/core/new_schedulegroupfolder";
    static final NodeAttribute GROUP_REFERENCE = NodeAttribute.lookup("groupreference");

    private final CoreDataSession session;

    public ScheduleGroupBase(CoreDataSession session) {
        this.session = session;
    }

    /** Makes a schedule group below the parent. @throws CJException when there is no template */
    public CoreNode addGroup(CoreNode parent, String refName) throws CJException {
        return CloneNodeHelper.createChildByClone(parent, GROUP_TEMPLATE, refName, true);
    }

    /** Makes a folder of schedule groups below the parent. @throws CJException when there is no template */
    public CoreNode addGroupFolder(CoreNode parent, String refName) throws CJException {
        return CloneNodeHelper.createChildByClone(parent, FOLDER_TEMPLATE, refName, true);
    }

    /** The points that belong to the group. */
    public List<CoreNode> getMembers(CoreNode group) {
        List<CoreNode> members = new ArrayList<CoreNode>();
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesWithChild("~" + GROUP_REFERENCE.getKey()).entrySet()) {
            if (group.getPath().equals(entry.getValue().trim()))
                members.add(session.getExpectedNode(entry.getKey()));
        }
        return members;
    }
}
