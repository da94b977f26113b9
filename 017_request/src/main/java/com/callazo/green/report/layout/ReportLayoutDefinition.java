package com.callazo.green.report.layout;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.layout.attributes.ReportAttributes;

import java.io.File;
import java.util.Locale;

/**
 * The enhanced layout of a report: the child "layout" of its definition. Its children (all
 * optional):
 * <ul>
 * <li>"formatter": the class that formats the report; "formattype": table or nested_tree</li>
 * <li>"header": the report's title (the definition's display name when not set)</li>
 * <li>"page" with "format", "width", "height" (inches; 8.5 by 11), "orientation" (portrait),
 * "units" (in) and "topmargin", "bottommargin", "leftmargin", "rightmargin" (0.5)</li>
 * <li>"font" with "family", "size" (points), "style", "weight" and "color": the default font</li>
 * <li>"border": the width of the data table's outer border (1)</li>
 * <li>"params": parameters of the formatter (such as "flatten_row")</li>
 * <li>"errors": the error numbers the report reports, by key (such as "missing_locations")</li>
 * <li>"locations": references (target attribute) to the locations the report starts at;
 * "filterbycp", "cpmask" and "equdefmasksaslocs": whether the report shows only equipment whose
 * control program matches the mask, and whether those equipment are its starting locations</li>
 * <li>"testdata" and "metadata": files (paths) whose results stand in for a query, for trying a
 * layout</li>
 * <li>"datasource": see DatasourceLayout</li>
 * </ul>
 */
public class ReportLayoutDefinition {
    private final CoreNode layout;
    private final String title;
    private Locale runtimeReportLocale = Locale.getDefault();

    /** The layout of the definition's layout node, with the report's title when it sets none. */
    ReportLayoutDefinition(CoreNode layout, String title) {
        this.layout = layout;
        this.title = title;
    }

    /** The text of the child; the default when there is no such child or it is empty. */
    static String text(CoreNode node, String child, String defaultValue) {
        if (node == null || !node.hasChild(child))
            return defaultValue;
        try {
            String value = node.getChild(child).getValueString().trim();
            return value.isEmpty() ? defaultValue : value;
        } catch (CoreNotFoundException e) {
            return defaultValue;
        }
    }

    static boolean flag(CoreNode node, String child, boolean defaultValue) {
        String value = text(node, child, null);
        return value == null ? defaultValue : "true".equalsIgnoreCase(value);
    }

    private static CoreNode child(CoreNode node, String child) {
        try {
            return node.hasChild(child) ? node.getChild(child) : null;
        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    /** Sets the font the child (with family, size, style, weight and color) of the node names over the font. */
    static void applyFont(CoreNode node, String child, ReportAttributes font) {
        CoreNode fontNode = child(node, child);
        if (fontNode == null)
            return;
        String family = text(fontNode, "family", null);
        if (family != null)
            font.setFontFamily(family);
        String size = text(fontNode, "size", null);
        if (size != null) {
            try {
                font.setFontSize(Integer.parseInt(size));
            } catch (NumberFormatException e) {
                // a size that is no number leaves the size as it is
            }
        }
        String style = text(fontNode, "style", null);
        if (style != null)
            font.setFontStyle(style);
        String weight = text(fontNode, "weight", null);
        if (weight != null)
            font.setFontWeight(weight);
        String color = text(fontNode, "color", null);
        if (color != null)
            font.setFontColor(color);
    }

    public String getFormatterClass() {
        return text(layout, "formatter", null);
    }

    public FormatType getFormatType() {
        return FormatType.fromName(text(layout, "formattype", null));
    }

    public String getReportHeader() {
        return text(layout, "header", title);
    }

    /** The layout's data source (the layout node itself holds it when it has no "datasource"). */
    public DatasourceLayout getRootLevelDatasource() {
        CoreNode datasource = child(layout, "datasource");
        return new DatasourceLayout(datasource == null ? layout : datasource, this);
    }

    /** The formatter's parameters; null when there are none. */
    public CoreNode getParamNode() {
        return child(layout, "params");
    }

    /** The error number the layout gives for the key; 0 when it gives none. */
    public int getErrorNumber(String key) {
        try {
            return Integer.parseInt(text(child(layout, "errors"), key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The references to the starting locations; null when the layout names none. */
    public CoreNode getLocationsNode() {
        return child(layout, "locations");
    }

    public boolean getFilterByCp() {
        return flag(layout, "filterbycp", false);
    }

    public String getCpWildcardMask() {
        return text(layout, "cpmask", "*");
    }

    public boolean getequDefMasksAsLocList() {
        return flag(layout, "equdefmasksaslocs", false);
    }

    /** The file of results to use instead of a query; null for none. */
    public File getTestdataFile() {
        String path = text(layout, "testdata", null);
        return path == null ? null : new File(path);
    }

    /** The file of meta information to go with the test data; null for none. */
    public File getMetadataFile() {
        String path = text(layout, "metadata", null);
        return path == null ? null : new File(path);
    }

    public Locale getRuntimeReportLocale() {
        return runtimeReportLocale;
    }

    public void setRuntimeReportLocale(Locale locale) {
        this.runtimeReportLocale = locale == null ? Locale.getDefault() : locale;
    }

    /** The column widths by key (the "ReportSizes" resource in the report's language). */
    public PropertyResource getColumnWidthResource() {
        return new PropertyResource(runtimeReportLocale, "ReportSizes");
    }

    private String page(String child, String defaultValue) {
        return text(child(layout, "page"), child, defaultValue);
    }

    public String getPageFormat() {
        return page("format", "letter");
    }

    public String getPageWidth() {
        return page("width", "8.5");
    }

    public String getPageheight() {
        return page("height", "11");
    }

    public String getPageOrientation() {
        return page("orientation", "portrait");
    }

    public String getUnits() {
        return page("units", "in");
    }

    public String getTopMargin() {
        return page("topmargin", "0.5");
    }

    public String getBottomMargin() {
        return page("bottommargin", "0.5");
    }

    public String getLeftMargin() {
        return page("leftmargin", "0.5");
    }

    public String getRightMargin() {
        return page("rightmargin", "0.5");
    }

    public String getOutterTableBorder() {
        return text(layout, "border", "1");
    }

    /** The default font: 10 point Helvetica, with what the layout's "font" sets over it. */
    public ReportAttributes getDefaultFontAttrs() {
        ReportAttributes font = new ReportAttributes();
        font.setFontFamily("Helvetica");
        font.setFontSize(10);
        applyFont(layout, "font", font);
        return font;
    }
}
