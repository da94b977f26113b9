/*
 * Lays out one alarm as a borderless two-column table through the Renderer: a fixed 1-inch label
 * column beside a value column that takes the remaining width. format resolves each sub-field with
 * the column's XPaths against the list item. It then writes rows in a fixed order: the short text
 * spanning both columns, then label and value rows for source, acknowledgement, to-do, category,
 * current state and long text. Each row is written only when its element exists. addDetailRow
 * emits one label and value pair, and formatAckString turns the acknowledgement elements into
 * localized text using the DateTimeFormatter built in the constructor. Everything is written to
 * the renderer, so format returns TypeFormatterManager.noValue.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import org.jdom.Element;
import org.jdom.JDOMException;

public class AlarmDetailsFormatter extends AbstractTypeFormatter {
    /**
     * Upper bound, in characters, on the long text shown; format cuts longer text to this length.
     */
    private static int MAX_LONG_TEXT = 1000;

    /**
     * These three attribute objects are static, so every instance and every row shares them; the
     * static block configures them once, after which they are only read. blankCellAttributes keeps
     * the BorderlessCellAttributes defaults and is used for value cells.
     */
    private static ReportAttributes blankCellAttributes = new BorderlessCellAttributes();
    private  static ReportAttributes cellSpan2Attributes = new BorderlessCellAttributes();
    private static ReportAttributes cellRightAttributes = new BorderlessCellAttributes();
    static {
        // Colspan 2 lets the short-text cell cover both the label column and the value column.
        cellSpan2Attributes.setColspan(2);
        // Right and top alignment keep each label against its value and level with the first line
        // of a value that wraps.
        cellRightAttributes.setHorizontalAlignment("right");
        cellRightAttributes.setVerticalAlignment("top");
    }
    private DateTimeFormatter dateTimeFormatter = null;
    private LocationTypeFormatter locationFormatter;

    public AlarmDetailsFormatter(ReportContext rptContext) {
        super(rptContext);
        dateTimeFormatter = new DateTimeFormatter(rptContext);
        locationFormatter = new LocationTypeFormatter(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        // Determine the data item that we will be displaying.
        rptContext.getLayoutDefinition().getParamNode();
        // Built once from the column's cell font attributes and passed to every paragraph in this
        // table, so all rows use the same font.
        ReportAttributes cellFontAttributes = new ReportAttributes(currColumn.getCellFontAttributes());

        Element shortTextField = (Element) currColumn.getColumnFieldXpath("short-text").selectSingleNode(listItemNode);
        Element longTextField = (Element) currColumn.getColumnFieldXpath("long-text").selectSingleNode(listItemNode);
        Element sourceField = (Element) currColumn.getColumnFieldXpath("source").selectSingleNode(listItemNode);
        Element acknowledgedField = (Element) currColumn.getColumnFieldXpath("acknowledged").selectSingleNode(listItemNode);
        Element ackOperatorField = (Element) currColumn.getColumnFieldXpath("ack-operator").selectSingleNode(listItemNode);
        Element ackDateField = (Element) currColumn.getColumnFieldXpath("ack-date").selectSingleNode(listItemNode);
        Element todoField = (Element) currColumn.getColumnFieldXpath("todo").selectSingleNode(listItemNode);
        Element categoryField = (Element) currColumn.getColumnFieldXpath("category").selectSingleNode(listItemNode);
        Element currentStateField = (Element) currColumn.getColumnFieldXpath("current-state").selectSingleNode(listItemNode);

        ReportAttributes tableAttrs = new ReportAttributes();
        tableAttrs.setTableCellSpacing(0);
        tableAttrs.setTableCellPadding(0);
        tableAttrs.setWidthStyle("100%");
        tableAttrs.setTableLayout("fixed");
        tableAttrs.setBorderStyle("none");

        // Two column widths: 1 inch for labels and "*" for values. Every row below fills both
        // columns, either with two cells or with one cell spanning 2, and the table is closed
        // before format returns.
        renderer.openTable(tableAttrs, new ColumnWidthMetric[]{new ColumnWidthMetric("1","in"), new ColumnWidthMetric("1", "*")});

        if (shortTextField != null){
            renderer.openRow();
            renderer.openCell(cellSpan2Attributes);
            String nextText = shortTextField.getTextTrim();
            renderer.openParagraph(cellFontAttributes);
            renderer.addText(nextText);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }

        if (sourceField != null) {
            String sourceText = langResource.lookup("Source");
            addDetailRow(sourceText + " :", sourceField.getTextTrim(), cellFontAttributes, renderer);
        }
        if (acknowledgedField != null) {
            String acklabelText = langResource.lookup("Acknowledged");
            String ackString = formatAckString(acknowledgedField, ackOperatorField, ackDateField);
            addDetailRow(acklabelText + " :", ackString, cellFontAttributes, renderer);
        }

        if (todoField != null) {
            String todoString = langResource.lookup("To_Do");
            addDetailRow(todoString + " :", todoField.getTextTrim(), cellFontAttributes, renderer);
        }
        if (categoryField != null) {
            String categoryString = langResource.lookup("Category");
             addDetailRow(categoryString + " :", categoryField.getTextTrim(), cellFontAttributes, renderer);
        }
        if (currentStateField != null) {
            String stateString = langResource.lookup("Current_State");
            addDetailRow(stateString + " :", currentStateField.getTextTrim(), cellFontAttributes, renderer);
        }
        if (longTextField != null){
            String longText = longTextField.getTextTrim();
            // Example: a 1500-character trimmed text keeps its first 1000 characters and gains "
            // ...", 1004 characters in all; a text of exactly 1000 characters stays whole.
            if (longText.length() > MAX_LONG_TEXT){
                longText = longText.substring(0, MAX_LONG_TEXT) + " ...";
            }
            String longTextString = langResource.lookup("Long_Text");
            addDetailRow(longTextString + " :", longText, cellFontAttributes, renderer);
        }
        renderer.closeTable();
        return TypeFormatterManager.noValue;
    }

    /**
     * Writes one table row: the label in a right- and top-aligned cell and the content in a
     * default borderless cell, both in the given font. It must be called between openTable and
     * closeTable.
     */
    private void addDetailRow( String label, String content, ReportAttributes fontAttributes, Renderer renderer) throws CJException {

        renderer.openRow();
        renderer.openCell(cellRightAttributes);
        renderer.openParagraph(fontAttributes);
        renderer.addText(label);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.openCell(blankCellAttributes);
        renderer.openParagraph(fontAttributes);
        renderer.addText(content);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();
    }

    private String formatAckString(Element acknowledgedField,
                                   Element ackOperatorField,
                                   Element ackDateField) {

        // Stays empty when the trimmed state is none of the three values matched below, so an
        // unknown state shows as a blank value next to the label. Matching is exact and
        // case-sensitive.
        String result = "";
        if (acknowledgedField != null) {
            String ackState = acknowledgedField.getTextTrim();
            if (ackState.equals("true")) {
                String operator;
                // A missing operator or date element becomes an empty string, so the Ack_By_
                // message still receives two arguments.
                if (ackOperatorField == null) {
                    operator = "";
                } else {
                    operator = ackOperatorField.getTextTrim();
                }
                String ackTime;
                if (ackDateField == null) {
                    ackTime = "";
                } else {
                    ackTime = ackDateField.getTextTrim();
                    try {
                        // The date text is formatted as a datetime, with the element's name passed
                        // as the field name. An IllegalArgumentException is rethrown as the
                        // unchecked CJRuntimeException, which ends the whole format call.
                        ackTime = dateTimeFormatter.formatString("datetime", ackDateField.getName(), ackTime);
                    } catch (IllegalArgumentException ex) {
                        throw new CJRuntimeException("invalid element type in acknowledge time.  Expected datetime, got " + ackDateField.getName(), ex);
                    }

                }

                // The operator and the formatted time fill the two arguments of the localized
                // Ack_By_ message, in that order.
                result = langResource.lookup("Ack_By_", new Object[]{operator, ackTime});
            } else if (ackState.equals("false")) {
                result = langResource.lookup("Unacknowledged");
            } else if (ackState.equals("notrequired")) {
                result = langResource.lookup("Not_Required");
            }
        }
        return result;
    }
}
