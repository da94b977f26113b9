package com.callazo.green.core.sched;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * Schedules of the locations.
 */
public class ScheduleUtility {
    /** The attribute that names the schedule category of a schedulable point. */
    static final NodeAttribute SCHEDULE_CATEGORY = NodeAttribute.lookup("schedulecategory");

    private ScheduleUtility() {
    }

    /** Which schedule categories have points below a location. */
    public static class SchedCatCache {
        private SchedCatCache() {
        }

        /** Whether the location or a node below it can be scheduled in the category. */
        public static boolean hasSchedulableNodes(CoreNode location, String category) {
            if (category.equals(location.getAttribute(SCHEDULE_CATEGORY, null)))
                return true;
            for (CoreNode child : location.getChildren()) {
                if (!child.getReferenceName().startsWith("~") && hasSchedulableNodes(child, category))
                    return true;
            }
            return false;
        }
    }
}
