/*
 * Resolves the tree paths a report starts from and the tree types those paths belong to.
 * getStartingLocations builds sourceRestrictions once per instance, under synchronisation, from
 * one of three sources. It uses equipment whose control program matches a wildcard mask when
 * control-program filtering is on and either the masks-as-location-list flag is set or a locations
 * node exists. With filtering off, it uses the TARGET attribute of each child of the locations
 * node. Otherwise it uses the report definition's own tree path. getAllowedTreeTypes fills that
 * cache first, then evaluates each path from treeLocation and maps the node's tree type through
 * availableTreesInCore into a list without duplicates.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.DisplayNameSource;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.enhancedreporting.BadReportDefinitionException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class DefaultLocationResolver extends AbstractLocationResolver {
    private static final CJTrace trace = new CJTrace(DefaultLocationResolver.class);
    /**
     * Null means not yet built; once filled, it is reused by every later call on this instance.
     */
    protected ArrayList sourceRestrictions = null;

    public DefaultLocationResolver(ReportLayoutDefinition layoutDefinition, CoreNode treeLocation) {
        super(layoutDefinition, treeLocation);
    }

    @Override
    public List getAllowedTreeTypes() {
        // Called only to make sure sourceRestrictions is filled; the returned list is the same
        // field.
        this.getStartingLocations();
        ArrayList allowedTreeTypes = new ArrayList();
        for (Iterator iterator = sourceRestrictions.iterator(); iterator.hasNext(); ) {
            String locPathString = (String)iterator.next();
            CoreNode startingLocatioNode = null;
            try {
                // Paths are evaluated relative to treeLocation; a path that fails to evaluate is
                // traced and left out instead of failing the whole lookup.
                startingLocatioNode = treeLocation.evalToNode(locPathString);
            } catch (CoreExpressionException e) {
                if (trace.general) {
                    trace.info("Core problem evaluating tree location attempting to determine allowed tree types for query", e);
                }
                continue;
            }
            int treeType = startingLocatioNode.getTreeType();
            // The numeric tree type is turned into a tree name through availableTreesInCore, and
            // each name is added only once.
            String nextTree = (String)availableTreesInCore.get(new Integer(treeType));
            if (trace.general) {
                trace.info("Adding tree [" + nextTree + "] to the list of allowed trees for this report");
            }
            if (!allowedTreeTypes.contains(nextTree)) {
                allowedTreeTypes.add(nextTree);
            }
        }
        return allowedTreeTypes;
    }

    @Override
    public synchronized List getStartingLocations() {
        if (sourceRestrictions == null) {
            sourceRestrictions = new ArrayList();
            CoreNode locationsListNode = reportLayoutDefinition.getLocationsNode();
            boolean useCpFiltering = reportLayoutDefinition.getFilterByCp();
            boolean equDefMasksAsLocList = reportLayoutDefinition.getequDefMasksAsLocList();
            // Filtering without the masks flag still reaches the control-program branch when a
            // locations node exists, so only filtering with neither leads to the tree-location
            // default.
            if (useCpFiltering && equDefMasksAsLocList) {
                buildSourcesFromControlPrograms();
            } else {
                if (locationsListNode != null) {
                    if (useCpFiltering) {
                        buildSourcesFromControlPrograms();

                    } else {
                        buildSourcesFromLocationsNode(locationsListNode);
                    }
                } else {
                    // if there is no explicit list of starting locations specified, then we will default to use the location
                    // where the report definition is placed in the tree.
                    sourceRestrictions.add(treeLocation.getPath());
                }
            }
        }

        return sourceRestrictions;
    }

    private void buildSourcesFromLocationsNode(CoreNode locationsListNode) {
        List locationNodeList = locationsListNode.getSortedChildren();
        // An empty locations list is rejected, not treated as "no restriction"; the order of paths
        // follows getSortedChildren.
        if (locationNodeList.isEmpty()) {
            throw new BadReportDefinitionException("No locations specified - probably no rows selected for custom report");
        }
        for (Iterator iterator = locationNodeList.iterator(); iterator.hasNext(); ) {
            CoreNode startintLocationNode = (CoreNode)iterator.next();
            String startintLocationStr = startintLocationNode.getAttribute(CoreNodeConstants.TARGET);
            if (trace.general) {
                trace.info("Adding starting location [" + startintLocationStr + "] to the list of starting locatiopns for this report");
            }
            sourceRestrictions.add(startintLocationStr);
        }
    }

    private void buildSourcesFromControlPrograms() {
        String cpMask = reportLayoutDefinition.getCpWildcardMask();
        // The wildcard mask is compiled to a regex, and every equipment node under treeLocation
        // whose control program matches contributes its path.
        Pattern cpPattern = WildcardToPatternMatcher.getCompiledPattern(cpMask);
        try {
            List equipment = DisplayNameSource.findEquipmentUnderNodeWithMatchingControlProgram(treeLocation, cpPattern);
            for (Iterator iterator = equipment.iterator(); iterator.hasNext();) {
                CoreNode node = (CoreNode) iterator.next();
                sourceRestrictions.add(node.getPath());
            }

        } catch (CJException e) {
            // A lookup failure is traced, the partial list is discarded so the next call builds it
            // again, and the report definition is reported as unusable.
            if (trace.general) {
                trace.info("Error resloving report locations using control program mask", e);
            }
            sourceRestrictions = null;
            throw new BadReportDefinitionException("Error resolving report locations using control program mask");
        }
    }
}
