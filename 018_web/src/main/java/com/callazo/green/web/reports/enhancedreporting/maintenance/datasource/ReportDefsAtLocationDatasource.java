/*
 * Builds an XML dataset listing the report definitions available at the user's current tree
 * location and action. The constructor reads the location node and current action name from the
 * browser session once, and only when the primitive associator reports itself healthy. getValue
 * later hands both values to a ReportManager, which supplies the definitions. It then resets the
 * dataset, adds a template clone row of four empty cells, and appends one row per definition with
 * the same four cells filled in.
 */
package com.callazo.green.web.reports.enhancedreporting.maintenance.datasource;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.reports.enhancedreporting.maintenance.ReportManager;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.Iterator;
import java.util.List;

public class ReportDefsAtLocationDatasource extends AbstractDataSource
{

    private CoreNode treeLocation;      // Current location report definition belongs to

    /**
     * Reference name of the session's current action, passed with treeLocation to ReportManager;
     * like treeLocation it stays null when the associator is not healthy.
     */
    private String currentActionRefName;

    public ReportDefsAtLocationDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator)
    throws CJException
    {
        super(dataDefinitionTemplate, primAssociator);
        
        try
        {
            // If the primitive associator is healthy then initialize variables
            if (primAssociator.isHealthy())
            {
                // Get the current session data
                WebBrowserSession wbs = (WebBrowserSession) primAssociator.getCoreDataSession().getUserSession();
                // Resolves the location node through the same core data session the associator
                // uses.
                treeLocation = wbs.getLocationObject().getTreeLocationNode(primAssociator.getCoreDataSession());
                currentActionRefName = wbs.getLocationObject().getCurrentAction().getName();
            }
        }
        catch (InvalidLocationException e)
        {
            // Both catch branches rewrap with the same message, so callers see a CJException that
            // carries the original exception as its cause.
            throw new CJException(e.getMessage(), e);
        } catch (CJException e)
        {
            throw new CJException(e.getMessage(), e);
        }
    }

    @Override
    public String getValue(Association assoc, QueryParameters qparms)
    throws CoreExpressionException
    {
        // Each call rebuilds the dataset from a reset state and stamps it with this datasource's
        // id before any rows are added.
        getDatasourceHds().reset();
        getDatasourceHds().setId(getDatasourceId());
        getDatasourceHds().setRecurse(false);

        // The clone row only declares the four cell names, without values; each data row below
        // uses the same names in the same order.
        HierarchicalDatasetRow cloneRow =
                      getDatasourceHds().createRow("defaultClone")
                      .append(
                            getDatasourceHds().createCell("reportDescription"))  // reportDescription
                      .append(
                            getDatasourceHds().createCell("reportName"))         // reportName
                      .append(
                            getDatasourceHds().createCell("reportCategoryDN"))   // reportCategory DisplayName
                      .append(
                            getDatasourceHds().createCell("reportCategoryRN"));  // ReportCategory ReferenceName

        getDatasourceHds().appendClone(cloneRow);

        // Get a report manager to get a list of reports at this location 
        ReportManager reportManager = null;
        try
        {
            // A new ReportManager is built on every call from the fields captured in the
            // constructor. Its CJException is rewrapped because getValue may only throw
            // CoreExpressionException.
            reportManager = new ReportManager(currentActionRefName, treeLocation);
        }
        catch (CJException e)
        {
            throw new CoreExpressionException(e.getMessage(), e);
        }

        List allowedReportDefs = reportManager.getReportDefsAtThisLocation();
        
        int i=0;
        // i advances once per definition, so row ids follow the list order: three definitions give
        // id0, id1 and id2.
        for(Iterator reportInstancesIter = allowedReportDefs.iterator(); reportInstancesIter.hasNext(); i++)
        {
            // The list is raw, so this cast assumes every element is a ReportDefinition; any other
            // element throws ClassCastException.
            ReportDefinition reportInstance = (ReportDefinition)reportInstancesIter.next();

            // Create a row inside the datasource to store the report that is mapped to customer's webPoint actions
            HierarchicalDatasetRow hdr = getDatasourceHds().createRow("id" + i);

            hdr.append(getDatasourceHds().createCell("reportDescription").setValue(reportInstance.getDisplayName()))   // reportDescription
            .append(getDatasourceHds().createCell("reportName").setValue(reportInstance.getRefName()))                  // reportName
            .append(getDatasourceHds().createCell("reportCategoryDN").setValue(reportInstance.getCategoryName()))       // reportCategory DisplayName
            .append(getDatasourceHds().createCell("reportCategoryRN").setValue(reportInstance.getCategoryDefName()))    // reportCategory ReferenceName
            .setDelayed(false);
            
            // Append the row in the datasource
            getDatasourceHds().append(hdr);
        }
        
        // With no definitions at this location, the XML still contains the clone row.
        return getDatasourceHds().asPrettyXml();
    }

    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet changeSetFromClient)
    throws AbstractDataSourceException
    {
    }
}
