package com.callazo.green.web.reports.enhancedreporting.query;

import java.util.List;

/**
 * What a report's query needs to know about where the report runs.
 */
public interface ReportMetadata
{
    /** The paths of the locations the report runs at. */
    List getLocationNodes();

    /** The reference names of the trees the report's rows may come from. */
    List getAllowedTreeTypes();
}
