package com.callazo.green.report.layout;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.layout.attributes.DefaultCellAttributes;
import com.callazo.green.report.layout.attributes.ReportAttributes;

import java.util.ArrayList;
import java.util.List;

import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * A column of a report layout (a child of the data source's "columns", in their sorted order).
 * Its children: "header" and "altheader" (the title, and the subtitle of columns sharing a
 * title), "width" with "widthunits" (proportional, units, absolute, in or cm) or else "widthkey"
 * (a key of the layout's column-width resource), "scaletotitle" and "scaletoalttitle" (true,
 * false or nowrap), "formatter" (the name of the value formatter; "char" when none),
 * "headerformatter", the fonts "headerfont" and "cellfont" (see ReportLayoutDefinition),
 * "options" (named true/false options) and "fields" (see Field).
 */
public class ReportColumn {
    private final CoreNode node;
    private final ReportLayoutDefinition layout;

    ReportColumn(CoreNode node, ReportLayoutDefinition layout) {
        this.node = node;
        this.layout = layout;
    }

    public String getName() {
        return node.getReferenceName();
    }

    /** The column's title (its display name when it has no "header"), in the layout's language. */
    public String getHeader() {
        return ReportLayoutDefinition.text(node, "header", node.getDisplayName(layout.getRuntimeReportLocale()));
    }

    public boolean hasAlternateHeader() {
        return !getAlternateHeader().isEmpty();
    }

    /** The subtitle; "" when there is none. */
    public String getAlternateHeader() {
        return ReportLayoutDefinition.text(node, "altheader", "");
    }

    /** @throws CoreNotFoundException when the column sets no width itself (see getColumnWidthKey) */
    public String getColumnWidth() throws CoreNotFoundException {
        return node.getChild("width").getValueString().trim();
    }

    /** The key of the column's width in the layout's column-width resource (its name when not set). */
    public String getColumnWidthKey() {
        return ReportLayoutDefinition.text(node, "widthkey", getName());
    }

    /** @throws CoreNotFoundException when not set */
    public String getWidthUnits() throws CoreNotFoundException {
        return node.getChild("widthunits").getValueString().trim();
    }

    /** @throws CJException when not set */
    public String getScaleToTitle() throws CJException {
        return node.getChild("scaletotitle").getValueString().trim();
    }

    /** @throws CJException when not set */
    public String getScaleToAltTitle() throws CJException {
        return node.getChild("scaletoalttitle").getValueString().trim();
    }

    /** The name of the value formatter; "char" when none is set. */
    public String getFormatter() {
        return ReportLayoutDefinition.text(node, "formatter", "char");
    }

    /** The name of the header formatter; "" for the standard one. */
    public String getHeaderFormatter() {
        return ReportLayoutDefinition.text(node, "headerformatter", "");
    }

    /** The header's font: the layout's default font with the column's "headerfont" over it, bold. */
    public ReportAttributes getHeaderFontAttributes() {
        ReportAttributes font = new ReportAttributes(layout.getDefaultFontAttrs());
        font.setFontWeight("bold");
        ReportLayoutDefinition.applyFont(node, "headerfont", font);
        return font;
    }

    /** The cells' font: the layout's default font with the column's "cellfont" over it. */
    public ReportAttributes getCellFontAttributes() {
        ReportAttributes font = new ReportAttributes(layout.getDefaultFontAttrs());
        ReportLayoutDefinition.applyFont(node, "cellfont", font);
        return font;
    }

    /** The attributes of the column's data cells. */
    public ReportAttributes getCellLevelAttributes() {
        return new DefaultCellAttributes();
    }

    /** The attributes of the column's header cell. */
    public ReportAttributes getColumnHeaderCellAttributes() {
        ReportAttributes attributes = new DefaultCellAttributes();
        attributes.setHorizontalAlignment("center");
        attributes.setVerticalAlignment("bottom");
        return attributes;
    }

    /** The named option of the column ("options/&lt;name&gt;"), or the default when it is not set. */
    public boolean getBooleanOption(String name, boolean defaultValue) {
        try {
            return ReportLayoutDefinition.flag(node.getChild("options"), name, defaultValue);
        } catch (CoreNotFoundException e) {
            return defaultValue;
        }
    }

    /** The column's fields in order. */
    public List<Field> getDsFields() {
        List<Field> fields = new ArrayList<Field>();
        try {
            for (CoreNode field : node.getChild("fields").getSortedChildren())
                fields.add(new Field(field));
        } catch (CoreNotFoundException e) {
            // a column without fields shows nothing
        }
        return fields;
    }

    /**
     * Where the named field's value is below a row: the field's XPath, or the row's element with
     * the field's name (in "name", see Request) when the column does not name the field (or gives
     * it no XPath).
     * @throws JDOMException when the field's path is no XPath
     */
    public XPath getColumnFieldXpath(String fieldName) throws JDOMException {
        for (Field field : getDsFields()) {
            if (field.getName().equals(fieldName) && field.getFieldXpath() != null)
                return field.getFieldXpath();
        }
        return XPath.newInstance("*[@name='" + fieldName + "']");
    }
}
