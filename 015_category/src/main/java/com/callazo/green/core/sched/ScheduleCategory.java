package com.callazo.green.core.sched;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

/**
 * A schedule category (a child of the global "#scheduleCategories"): its schedule levels (the
 * children of "levels", for example "weekly" with its "defaultSchedule"), its allowed values
 * ("allowedValues") and its default value, a reference child "defaultValue" whose target names
 * one of the allowed values ("~parent/allowedValues/&lt;name&gt;", relative to the category).
 */
public class ScheduleCategory {
    /** The global name of the schedule categories' node. */
    public static final String BASE = "#scheduleCategories";

    private final CoreNode category;

    public ScheduleCategory(CoreNode category) {
        this.category = category;
    }

    /** @throws CJException when there is no category of the reference name */
    public ScheduleCategory(CoreDataSession session, String refName) throws CJException {
        this(getScheduleCategoryBase(session).getChild(refName));
    }

    /** @throws CJException when the database has no schedule categories */
    public static CoreNode getScheduleCategoryBase(CoreDataSession session) throws CJException {
        return session.getNode(BASE);
    }

    public String getReferenceName() {
        return category.getReferenceName();
    }

    /** The category's schedule levels. */
    public List<CoreNode> getLevels() throws CoreNotFoundException {
        return category.getChild("levels").getChildren();
    }

    /** The reference node of the default value. */
    public CoreNode getDefaultValueRef() throws CoreNotFoundException {
        return category.getChild("defaultValue");
    }

    /** The allowed value the default value names. */
    public CoreNode getDefaultValueNode() throws CJException {
        String target = getDefaultValueRef().getAttribute(CoreNodeConstants.TARGET, "").trim();
        if (target.startsWith("~parent"))
            target = ".." + target.substring("~parent".length());
        return getDefaultValueRef().evalToNode(target);
    }

    /** The node type of the category's values (that of its default value): 401 boolean, 409 multi-state. */
    public short getAllowedType() throws CJException {
        return getDefaultValueNode().getNodeType();
    }
}
