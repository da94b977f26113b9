package com.callazo.green.web.reports.enhancedreporting.layout;

import java.io.File;

/**
 * A report layout put together by hand (not read from a report definition), for trying the
 * renderer: the file of results it is run over and its page font (10 point Helvetica, black, the
 * default font, not embedded).
 */
public class XmlReportLayout
{
    private File testdataFile;

    public XmlReportLayout()
    {
    }

    /** The file of results (a query's output) the layout is run over instead of a query. */
    public void setTestdataFile(String path)
    {
        testdataFile = new File(path);
    }

    public File getTestdataFile()
    {
        return testdataFile;
    }

    public String getFontFamily()
    {
        return "Helvetica";
    }

    public String getFontSize()
    {
        return "10";
    }

    public String getFontStyle()
    {
        return "normal";
    }

    public String getFontColor()
    {
        return "#000000";
    }

    public String getFontIsDefault()
    {
        return "true";
    }

    public String getFontIsEmbedded()
    {
        return "false";
    }
}
