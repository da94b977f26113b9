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

    /**
     * Writes the report design file of the instance (reference name + ".reportdesign" among the
     * report designs): it names the instance by its path, for the report designer to open.
     * @throws CJException when the file exists and may not be overwritten, or cannot be written
     */
    public void saveProxyFileForReportInstance(CoreReportNode reportNode, boolean overwrite) throws CJException {
        java.io.File file = com.callazo.green.core.ui.CJFileType.reportdesign.getHelper().createFileFromString(reportNode.getReferenceName() + ".reportdesign");
        if (file.exists() && !overwrite)
            throw new CJException("The report design " + file.getName() + " exists already");
        try {
            java.nio.file.Files.createDirectories(file.getParentFile().toPath());
            java.nio.file.Files.write(file.toPath(), reportNode.getPath().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new CJException("Cannot write " + file, e);
        }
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
