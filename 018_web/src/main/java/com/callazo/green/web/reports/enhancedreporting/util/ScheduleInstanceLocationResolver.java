package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ReportLayoutDefinition;

import java.util.List;

/**
 * Allows the same tree types as the default resolver plus the availableTreesInCore entry for key
 * 4; starting locations are inherited unchanged.
 */
public class ScheduleInstanceLocationResolver extends  DefaultLocationResolver {
    public ScheduleInstanceLocationResolver(ReportLayoutDefinition layoutDefinition, CoreNode treeLocation) {
        super(layoutDefinition, treeLocation);
    }

    @Override
    public List getAllowedTreeTypes() {
        List allowedTreeList =  super.getAllowedTreeTypes();
        // Appended without the duplicate check the base method applies, so the name can appear
        // twice if the base list already holds it.
        allowedTreeList.add(availableTreesInCore.get(new Integer(4)));
        return allowedTreeList;
    }
}
