package com.callazo.green.report.layout;

import com.callazo.green.common.CJException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.database.CoreDatabaseServer;

/**
 * Makes a report instance at a location: a copy of the definition in the location's reports
 * (RefName.REPORTS), whose definition attribute names the definition.
 */
public class ReportCoreInstanceCreator {
    private String displayName;
    private String refName;

    /**
     * @throws CJException when the copy cannot be made
     */
    public CoreReportNode createReportInstance(CoreNode location, ReportDefinition definition) throws CJException {
        String reportsPath = (location.getPath().equals("/") ? "" : location.getPath()) + "/" + RefName.REPORTS;
        if (CoreDatabaseServer.getNodeValue(reportsPath) == null)
            CoreDatabaseServer.putNode(reportsPath, "");
        CoreNode reports = location.getChild(RefName.REPORTS);
        refName = reports.makeUniqueRefName(definition.getRefName());
        CoreNode copy = definition.getReportNode().clone(reports, refName);
        if (!(copy instanceof CoreReportNode))
            throw new CJException("The copy of " + definition.getRefName() + " is no report");
        copy.setAttribute(CoreNodeConstants.DEFINITION, definition.getReportNode().getPath());
        displayName = copy.getDisplayName();
        return (CoreReportNode) copy;
    }

    /** The display name of the instance made last. */
    public String getDisplayName() {
        return displayName;
    }

    /** The reference name of the instance made last. */
    public String getRefName() {
        return refName;
    }
}
