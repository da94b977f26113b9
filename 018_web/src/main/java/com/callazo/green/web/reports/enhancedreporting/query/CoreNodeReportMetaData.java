/*
 * Picks the report's location resolver once, in the constructor, from the layout's
 * "location_resolver" parameter, and gives it the layout and the tree location. The query's
 * questions, its starting locations and allowed tree types, are then passed straight to that
 * resolver.
 */
package com.callazo.green.web.reports.enhancedreporting.query;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.enhancedreporting.BadReportDefinitionException;
import com.callazo.green.web.reports.enhancedreporting.util.AbstractLocationResolver;
import com.callazo.green.web.reports.enhancedreporting.util.DefaultLocationResolver;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Where a report runs, worked out by the location resolver its layout names in the parameter
 * "location_resolver" (a class of the util package by its simple name, or a full class name; the
 * DefaultLocationResolver when none is named).
 */
public class CoreNodeReportMetaData implements ReportMetadata
{
    private static final String RESOLVER_PACKAGE = "com.callazo.green.web.reports.enhancedreporting.util.";

    private final AbstractLocationResolver resolver;

    public CoreNodeReportMetaData(ReportLayoutDefinition layoutDefinition, CoreNode treeLocation) throws CJException
    {
        String resolverName = null;
        CoreNode params = layoutDefinition.getParamNode();
        if (params != null && params.hasChild("location_resolver"))
        {
            try
            {
                // The value is trimmed, and a blank value counts as no resolver named.
                resolverName = params.getChild("location_resolver").getValueString().trim();
            }
            catch (CoreNotFoundException e)
            {
                // no resolver named
            }
        }
        if (resolverName == null || resolverName.isEmpty())
        {
            resolver = new DefaultLocationResolver(layoutDefinition, treeLocation);
            return;
        }
        try
        {
            // A name without a dot is a class of the util package: "MyResolver" becomes
            // RESOLVER_PACKAGE + "MyResolver"; a dotted name is used as it is.
            Class resolverClass = Class.forName(resolverName.indexOf('.') < 0 ? RESOLVER_PACKAGE + resolverName : resolverName);
            // getConstructor finds only a public constructor taking exactly
            // (ReportLayoutDefinition, CoreNode).
            Constructor ctor = resolverClass.getConstructor(ReportLayoutDefinition.class, CoreNode.class);
            resolver = (AbstractLocationResolver) ctor.newInstance(layoutDefinition, treeLocation);
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            // An unknown class, no such constructor, a constructor that throws, or a class that is
            // not an AbstractLocationResolver all end here as a bad report definition.
            throw new BadReportDefinitionException("Unknown location resolver " + resolverName, e, 0);
        }
    }

    public List getLocationNodes()
    {
        return resolver.getStartingLocations();
    }

    public List getAllowedTreeTypes()
    {
        return resolver.getAllowedTreeTypes();
    }
}
