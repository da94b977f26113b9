package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.report.layout.ReportLayoutDefinition;

import java.util.ArrayList;
import java.util.List;

public class AlarmsLocationResolver extends DefaultLocationResolver {


    // constructor
    public AlarmsLocationResolver(ReportLayoutDefinition layoutDefinition, CoreNode treeLocation) {
        super(layoutDefinition, treeLocation);
    }


    /*override default */
    @Override
    public List getAllowedTreeTypes() {
        // Compares dbids, so the limited set applies only when the location is the real root
        // itself, not any node beneath it.
        if (HSUtil.getRealRoot(treeLocation.getSession()).getDbid() == treeLocation.getDbid()) {
            // at the real root only allow a limited set of trees
            ArrayList allowedTreeTypes = new ArrayList();

            // Builds a new list on each call, holding exactly these two lookups.
            allowedTreeTypes.add(availableTreesInCore.get(new Integer(1)));   //NAV
            allowedTreeTypes.add(availableTreesInCore.get(new Integer(2))); //PHYSICAL

            return allowedTreeTypes;
        } else {
            // allow all supported trees within a selected system tree
            return super.getAllowedTreeTypes();
        }
    }


}
