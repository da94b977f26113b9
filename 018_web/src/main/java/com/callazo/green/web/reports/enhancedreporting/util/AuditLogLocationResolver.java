/*
 * Location resolver for audit-log reports. It offers a fixed list of four trees from the inherited
 * availableTreesInCore, read with the keys 1, 2, 4 and 8. Starting locations come from the default
 * resolver unchanged.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ReportLayoutDefinition;

import java.util.ArrayList;
import java.util.List;

public class AuditLogLocationResolver extends DefaultLocationResolver {


    // constructor
    public AuditLogLocationResolver(ReportLayoutDefinition layoutDefinition, CoreNode treeLocation) {
        super(layoutDefinition, treeLocation);
    }


    /*override default */
    @Override
    public List getAllowedTreeTypes() {
        // allowed trees
        ArrayList allowedTreeTypes = new ArrayList();

        // Entries are added in this order, so callers see the trees in key order 1, 2, 4, 8.
        allowedTreeTypes.add(availableTreesInCore.get(new Integer(1)));   //NAV
        allowedTreeTypes.add(availableTreesInCore.get(new Integer(2))); //PHYSICAL
        allowedTreeTypes.add(availableTreesInCore.get(new Integer(4))); //NETWORK
        allowedTreeTypes.add(availableTreesInCore.get(new Integer(8))); //CONTROLPOINTS

        return allowedTreeTypes;
    }


    /*override default */
    @Override
    public synchronized List getStartingLocations() {

        // Returns the default result unchanged; the override only makes the call synchronized on
        // this resolver.
        return super.getStartingLocations();

    }
}
