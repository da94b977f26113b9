/*
 * Location resolver for system-level audit-log reports. It offers the same four trees as the
 * audit-log resolver, read from the inherited availableTreesInCore with keys 1, 2, 4 and 8. Its
 * starting locations are always just the single path "/trees".
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ReportLayoutDefinition;

import java.util.ArrayList;
import java.util.List;

public class AuditLogSystemLocationResolver extends DefaultLocationResolver {


    // constructor
    public AuditLogSystemLocationResolver(ReportLayoutDefinition layoutDefinition, CoreNode treeLocation) {
        super(layoutDefinition, treeLocation);
    }


    /*override default */
    @Override
    public List getAllowedTreeTypes() {

        // allowed trees
        ArrayList allowedTreeTypes = new ArrayList();

        allowedTreeTypes.add(availableTreesInCore.get(new Integer(1)));   //NAV
        allowedTreeTypes.add(availableTreesInCore.get(new Integer(2))); //PHYSICAL
        allowedTreeTypes.add(availableTreesInCore.get(new Integer(4))); //NETWORK
        allowedTreeTypes.add(availableTreesInCore.get(new Integer(8))); //CONTROLPOINTS

        return allowedTreeTypes;
    }


    /*override default and lock it to the trees root */
    @Override
    public synchronized List getStartingLocations() {

        // Each call stores a new list in the inherited sourceRestrictions field, replacing
        // anything set before, and hands that same list back to the caller.
        sourceRestrictions = new ArrayList();
        sourceRestrictions.add("/trees");

        return sourceRestrictions;
    }

}
