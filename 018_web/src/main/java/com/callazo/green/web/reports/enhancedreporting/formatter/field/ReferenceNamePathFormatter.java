/*
 * Produces a reference name path for one list item by passing the item and the report's tree
 * context nodes to LocationPathHelper, and returns the helper's text for the caller to place in
 * the cell.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;
import org.jdom.JDOMException;

public class ReferenceNamePathFormatter extends AbstractTypeFormatter {

    public ReferenceNamePathFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        // The geo, net, cfg and grp tree nodes are passed as one array in this fixed order.
        Element refTreeContexts[] = new Element[] { rptContext.getGeoTreeNode(), rptContext.getNetTreeNode(), rptContext.getCfgTreeNode(), rptContext.getGrpTreeNode() };
        Field refNameField = currColumn.getDsFields().get(0);
        return LocationPathHelper.getReferenceNamePath(refTreeContexts,listItemNode);
    }

}
