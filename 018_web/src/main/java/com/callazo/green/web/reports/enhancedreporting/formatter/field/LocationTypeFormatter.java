package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Shows a location (a node's path, as the report engine writes it) by its display path, for the
 * "flat" and "fullpath" columns. A path the core no longer knows, or a text that is no path, is
 * shown as it is.
 */
public class LocationTypeFormatter extends CharacterTypeFormatter
{
    public LocationTypeFormatter(ReportContext rptContext)
    {
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException
    {
        String path = super.format(listItemNode, renderer, currColumn).trim();
        if (!path.startsWith("/"))
            return path;
        try
        {
            CoreNode location = rptContext.getTreeLocationNode();
            return location.getSession().getRoot().evalToNode(path).getDisplayPath(1000);
        }
        catch (CoreExpressionException | RuntimeException e)
        {
            return path;
        }
    }
}
