package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ReportLayoutDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Works out where a report runs: its starting locations (paths) and the trees (by reference name)
 * its rows may come from, for the report's layout run at a tree location.
 */
public abstract class AbstractLocationResolver
{
    /** The trees of the core by their type (see CoreNode.getTreeType). */
    protected static final Map availableTreesInCore = new HashMap();

    static
    {
        availableTreesInCore.put(Integer.valueOf(1), "geographic");
        availableTreesInCore.put(Integer.valueOf(2), "network");
        availableTreesInCore.put(Integer.valueOf(4), "groups");
        availableTreesInCore.put(Integer.valueOf(8), "config");
    }

    protected ReportLayoutDefinition reportLayoutDefinition;

    protected CoreNode treeLocation;

    protected AbstractLocationResolver(ReportLayoutDefinition layoutDefinition, CoreNode treeLocation)
    {
        this.reportLayoutDefinition = layoutDefinition;
        this.treeLocation = treeLocation;
    }

    /** The reference names of the trees the report's rows may come from. */
    public abstract List getAllowedTreeTypes();

    /** The paths of the locations the report starts at. */
    public abstract List getStartingLocations();
}
