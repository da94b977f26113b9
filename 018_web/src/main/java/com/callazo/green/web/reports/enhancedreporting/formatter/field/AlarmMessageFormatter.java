/*
 * Renders an alarm message setting as a one-column table. format writes a header row with the
 * localized type, then indented rows for whichever texts are present. formatSourcesAndCategories
 * then adds category and source rows, and two empty rows end the table. The type must be exactly
 * "Message Details" or "Message Prefix"; any other value, or a missing type, throws CJException.
 * Only details also show end-of-alarm and end-of-return text. The prefix, end-of-alarm and
 * end-of-return texts go through MultiLineFormatter, while the list rows are single paragraphs.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import org.jdom.Element;
import org.jdom.JDOMException;

public class AlarmMessageFormatter extends AbstractTypeFormatter {

    /**
     * Belongs to each instance rather than being static, and gets its 10px left indent in the
     * constructor; every indented row this formatter writes uses it.
     */
    ReportAttributes indentedCellAttributes = new BorderlessCellAttributes();
    private final MultiLineFormatter multiLineFormatter;

    public AlarmMessageFormatter(ReportContext rptContext) {
        super(rptContext);
        indentedCellAttributes.setIndentLeft("10px");
        multiLineFormatter = new MultiLineFormatter(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {

        // A single column taking the full width; the table stays open until the end of format.
        renderer.openTable(new ReportAttributes("alarmMessagesFormatter"), new ColumnWidthMetric[]{new ColumnWidthMetric("1", "*")});
        renderer.openRow();
        renderer.openCell();

        Element typeField = (Element) currColumn.getColumnFieldXpath("type").selectSingleNode(listItemNode);
        // The type is mandatory because it selects both the header text and whether the
        // end-of-alarm and end-of-return rows are written.
        if (typeField == null) {
            throw new CJException("Required field: type not supplied");
        }
        String typeValue = typeField.getTextTrim();
        String typeString;
        boolean isDetail;
        // The comparison runs on the trimmed text and is case-sensitive.
        if (typeValue.equals("Message Details")) {
            isDetail = true;
            typeString = langResource.lookup("Message_Details");
        } else if (typeValue.equals("Message Prefix")) {
            isDetail = false;
            typeString = langResource.lookup("Message_Prefix");

        } else {
            throw new CJException("Illegal value for type field:" + typeValue);
        }
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(typeString + ":");
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();

        Element prefixField = (Element) currColumn.getColumnFieldXpath("prefix").selectSingleNode(listItemNode);
        // The label is looked up even when no row follows; a row is written only when the prefix
        // text is non-blank after trimming. Example: the text "  ALM " becomes the
        // Added_to_beginning label, then ": ", then "ALM".
        String prefixValue = langResource.lookup("Added_to_beginning") + ": ";

        if (prefixField != null) {
            if (prefixField.getText().trim().length() > 0) {
                prefixValue = prefixValue + prefixField.getText().trim();
                renderer.openRow();
                renderer.openCell(indentedCellAttributes);
                multiLineFormatter.formatString(renderer, currColumn.getCellFontAttributes(), prefixValue);
                renderer.closeCell();
                renderer.closeRow();
            }
        }

        if (isDetail) {
            // Follows the same pattern as the prefix: an absent or blank element produces no row.
            Element endOfAlarmField = (Element) currColumn.getColumnFieldXpath("end-of-alarm").selectSingleNode(listItemNode);
            String endofAlarmValue = langResource.lookup("Add_to_end_of_alarm") + ": ";
            if (endOfAlarmField != null) {
                if (endOfAlarmField.getText().trim().length() > 0) {
                    renderer.openRow();
                    renderer.openCell(indentedCellAttributes);
                    endofAlarmValue = endofAlarmValue + endOfAlarmField.getText().trim();
                    multiLineFormatter.formatString(renderer, currColumn.getCellFontAttributes(), endofAlarmValue);
                    renderer.closeCell();
                    renderer.closeRow();
                }
            }

            Element endOfReturnField = (Element) currColumn.getColumnFieldXpath("end-of-return").selectSingleNode(listItemNode);
            String endofReturnValue = langResource.lookup("Add_to_end_of_return") + ": ";
            if (endOfReturnField != null) {
                if (endOfReturnField.getText().trim().length() > 0) {
                    renderer.openRow();
                    renderer.openCell(indentedCellAttributes);
                    endofReturnValue = endofReturnValue + endOfReturnField.getText().trim();
                    multiLineFormatter.formatString(renderer, currColumn.getCellFontAttributes(), endofReturnValue);
                    renderer.closeCell();
                    renderer.closeRow();
                }
            }
        }
        // Runs for both types, after the type-specific rows.
        formatSourcesAndCategories(listItemNode, renderer, currColumn);
        // Adds two empty rows before the table closes.
        renderer.openRow().closeRow();
        renderer.openRow().closeRow();
        renderer.closeTable();
        return TypeFormatterManager.noValue;
    }

    /**
     * Writes up to two indented rows, category-list first and then source-list. An absent element
     * gives no row, while a present but blank one shows the localized ALL. Example: a source-list
     * of "Boiler1, Boiler2" shows the For_Alarm_Sources label followed by ": Boiler1, Boiler2".
     */
    private void formatSourcesAndCategories(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws CJException, JDOMException {
        Element categoryField = (Element) currColumn.getColumnFieldXpath("category-list").selectSingleNode(listItemNode);
        if (categoryField != null) {
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);
            String categoryValue = langResource.lookup("In_Categories") + ": ";
            if (categoryField.getText().trim().length() > 0) {
                categoryValue = categoryValue + categoryField.getText().trim();
            } else if (categoryField.getText().trim().length() == 0) {
                categoryValue = categoryValue + langResource.lookup("ALL");
            }
            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(categoryValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }
        Element sourcesField = (Element) currColumn.getColumnFieldXpath("source-list").selectSingleNode(listItemNode);
        if (sourcesField != null) {
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);
            String sourcesValue = langResource.lookup("For_Alarm_Sources") + ": ";
            if (sourcesField.getText().trim().length() > 0) {
                sourcesValue = sourcesValue + sourcesField.getText().trim();
            } else if (sourcesField.getText().trim().length() == 0) {
                sourcesValue = sourcesValue + langResource.lookup("ALL");
            }
            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(sourcesValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }
    }
}
