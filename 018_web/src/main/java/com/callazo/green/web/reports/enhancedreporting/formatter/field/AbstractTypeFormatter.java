package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import java.util.Locale;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Formats the value of a report column for a result row. format returns the text of the cell, or
 * TypeFormatterManager.noValue when it has written the cell's content through the renderer
 * itself. The texts of the report's language: langResource (the web UI's "main" texts),
 * staticTextLangResource ("StaticText") and databaseLangResource ("database").
 */
public abstract class AbstractTypeFormatter
{
    /** A single non-breaking space: the content of a cell with no value. */
    private static final String NBSP = "\u00A0";

    protected ReportContext rptContext;
    protected PropertyResource langResource;
    protected PropertyResource staticTextLangResource;
    protected PropertyResource databaseLangResource;

    private DatasourceLayout datasourceLayout;
    private int leadingColumns;

    protected AbstractTypeFormatter(ReportContext rptContext)
    {
        this.rptContext = rptContext;
        Locale locale = rptContext != null && rptContext.getLocale() != null ? rptContext.getLocale() : Locale.getDefault();
        langResource = new PropertyResource(locale, "main");
        staticTextLangResource = new PropertyResource(locale, "StaticText");
        databaseLangResource = new PropertyResource(locale, "database");
    }

    public abstract String format(Element listItemNode, Renderer renderer, ReportColumn currColumn)
            throws JDOMException, CJException;

    /** The layout of the data source the row comes from. */
    public void setDatasourceLayout(DatasourceLayout datasourceLayout)
    {
        this.datasourceLayout = datasourceLayout;
    }

    public DatasourceLayout getDatasourceLayout()
    {
        return datasourceLayout;
    }

    /** How many physical columns (tree levels) come before the row's first column. */
    public void setLeadingColumns(int leadingColumns)
    {
        this.leadingColumns = leadingColumns;
    }

    public int getLeadingColumns()
    {
        return leadingColumns;
    }

    /** The text, or a non-breaking space for no text, so that an empty cell keeps its height. */
    public String ensureContent(String text)
    {
        return text == null || text.length() == 0 ? NBSP : text;
    }
}
