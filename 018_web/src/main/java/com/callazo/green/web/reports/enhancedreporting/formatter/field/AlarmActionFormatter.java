package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.repactions.RARequestProcessorBase;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * This class purposes to format the generic 'AlarmAction' Node. This type of action node has a different impact based
 * on the value of the type xml node value.
 */
public class AlarmActionFormatter extends AbstractTypeFormatter {
    /**
     * One attribute object is reused for all indented cells in every format call on this instance.
     */
    ReportAttributes indentedCellAttributes = new BorderlessCellAttributes();

    public AlarmActionFormatter(ReportContext rptContext) {
        super(rptContext);
        // This 10px left indent is shared by every detail row under the type row. It is set once
        // here and never changed per call.
        indentedCellAttributes.setIndentLeft("10px");
    }

    /**
     * Format the contents of this node within a cell. This cell will contain a table which will contain rows for every
     * property of the current AlarmAction.
     *
     * @param listItemNode The node representing the current item to format.
     * @param renderer     Renderer handling the layout rendering.
     * @param currColumn   Column of the report layout being processed, see {@link ReportColumn}.
     * @return TypeFormatterManager.noValue, as the content is written through the renderer.
     * @throws org.jdom.JDOMException
     * @throws com.callazo.green.common.CJException
     */
    @Override
    public String format(Element listItemNode,
                         Renderer renderer,
                         ReportColumn currColumn) throws JDOMException, CJException {
        // First get data that could span multiple rows
        XPath addressPath = XPath.newInstance("popup-to-list/list-item/string[@name='user-group'] | string[@name='mail-to']");
        List addressNodes = addressPath.selectNodes(listItemNode);

        ReportAttributes tableAttrs = new ReportAttributes("alarmActionsFormatter");
        tableAttrs.setWidthStyle("100%");
        // With a fixed table layout, the column width comes from the 100% table width and not from
        // the cell text, so long values do not widen the table.
        tableAttrs.setTableLayout("fixed");
        // One column, so each property of the action is its own row.
        renderer.openTable(tableAttrs, new ColumnWidthMetric[]{new ColumnWidthMetric("1", "*")});

        // First, standard row for Type
        renderer.openRow();
        renderer.openCell();

        // Pick out the action type
        Element typeField = (Element) currColumn.getColumnFieldXpath("type").selectSingleNode(listItemNode);
        // When the type node is missing or blank, none of the type branches below match. Only the
        // address, value, category, source and criteria rows follow.
        String typeValue = "'";
        if (typeField != null && typeField.getTextTrim().length() > 0)
            typeValue = typeField.getTextTrim();
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(langResource.lookup(typeValue));
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();

        //Based on the action type, pick out the data values and decode them
        if (typeValue.equalsIgnoreCase(RARequestProcessorBase.getName(0))) {
            formatWriteToFileAction(listItemNode, renderer, currColumn);
        } else if (typeValue.equalsIgnoreCase(RARequestProcessorBase.getName(4))) {
            formatExternalProgramAction(listItemNode, renderer, currColumn);
        } else if (typeValue.equalsIgnoreCase(RARequestProcessorBase.getName(5))) {
            formatWriteAction(listItemNode, renderer, currColumn);
        } else if (typeValue.equalsIgnoreCase(RARequestProcessorBase.getName(8))) {
            formatWriteToDatabaseAction(listItemNode, renderer, currColumn);
        } else if (typeValue.equalsIgnoreCase(RARequestProcessorBase.getName(1))) {
            formatPrintAction(listItemNode, renderer, currColumn);
        } else if (typeValue.equalsIgnoreCase(RARequestProcessorBase.getName(3))) {
            formatSnmpTrapAction(listItemNode, renderer, currColumn);
        } //Special case: nothing to show when popup just pops up
        //OK, now render any addresses
        if (addressNodes != null && !addressNodes.isEmpty()) {
            StringBuffer addressResult = new StringBuffer(80);
            addressResult.append(langResource.lookup("To") + ": ");
            for (Iterator it = addressNodes.iterator(); it.hasNext();) {
                Element address = (Element) it.next();
                addressResult.append(address.getValue());
                if (it.hasNext()) addressResult.append(", ");
            }
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);
            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(addressResult.toString());
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }
        //Handle the value to write
        Element reportTextField = (Element) currColumn.getColumnFieldXpath("report-text").selectSingleNode(listItemNode);
        String reportTextValue = langResource.lookup("Value_to_write") + ": ";
        // The value-to-write row appears only when report-text is non-blank. The text is trimmed.
        if (reportTextField != null && reportTextField.getTextTrim().length() > 0) {
            reportTextValue += reportTextField.getTextTrim();
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);
            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(reportTextValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }
        //Handle Categories and Sources
        formatSourcesAndCategories(listItemNode, renderer, currColumn);
        //Handle action criteria
        formatActionCriteria(listItemNode, renderer, currColumn);

        // Every row opened above is closed before this, so the table closes cleanly around them.
        renderer.closeTable();
        // All content has already gone through the renderer, so the caller gets no text to place.
        return TypeFormatterManager.noValue;
    }

    /**
     * This method renders the list of Categories and Alarm Sources of the current AlarmAction.
     *
     * @param listItemNode The node representing the current item to format.
     * @param renderer     Renderer handling the layout rendering.
     * @param currColumn   Column of the report layout being processed, see {@link ReportColumn}.
     * @throws CJException
     * @throws JDOMException
     */
    private void formatSourcesAndCategories(Element listItemNode,
                                            Renderer renderer,
                                            ReportColumn currColumn) throws CJException, JDOMException {
        Element categoryField = (Element) currColumn.getColumnFieldXpath("category-list").selectSingleNode(listItemNode);
        // A missing category-list adds no row, while an empty one is shown as "ALL".
        if (categoryField != null) {
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);
            String categoryValue = langResource.lookup("In_Categories") + ": ";
            if (categoryField.getTextTrim().length() > 0) {
                categoryValue += categoryField.getTextTrim();
            } else if (categoryField.getTextTrim().length() == 0) {
                categoryValue += langResource.lookup("ALL");

            }
            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(categoryValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }
        Element sourcesField = (Element) currColumn.getColumnFieldXpath("source-list").selectSingleNode(listItemNode);
        // The same rule as for categories: a missing source-list adds no row, while an empty one
        // is shown as "ALL".
        if (sourcesField != null) {
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);
            String sourcesValue = langResource.lookup("For_Alarm_Sources") + ": ";
            if (sourcesField.getTextTrim().length() > 0) {
                sourcesValue += sourcesField.getTextTrim();
            } else if (sourcesField.getTextTrim().length() == 0) {
                sourcesValue += langResource.lookup("ALL");
            }
            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(sourcesValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }
    }

    /**
     * This method renders a "WriteToFile" type of action.
     *
     * @param listItemNode The node representing the current item to format.
     * @param renderer     Renderer handling the layout rendering.
     * @param currColumn   Column of the report layout being processed, see {@link ReportColumn}.
     * @throws CJException
     * @throws JDOMException
     */
    private void formatWriteToFileAction(
            Element listItemNode,
            Renderer renderer,
            ReportColumn currColumn) throws CJException, JDOMException {
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);
        Element fileNameField = (Element) currColumn.getColumnFieldXpath("file-name").selectSingleNode(listItemNode);
        String fileNameValue = langResource.lookup("File_Name") + ": ";
        // A missing or blank file-name still writes the row, showing only the label.
        if (fileNameField != null && fileNameField.getTextTrim().length() > 0) fileNameValue += fileNameField.getTextTrim();
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(fileNameValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();
    }

    /**
     * This method renders an "ExternalProgram" type of action.
     *
     * @param listItemNode The node representing the current item to format.
     * @param renderer     Renderer handling the layout rendering.
     * @param currColumn   Column of the report layout being processed, see {@link ReportColumn}.
     * @throws CJException
     * @throws JDOMException
     */
    private void formatExternalProgramAction(
            Element listItemNode,
            Renderer renderer,
            ReportColumn currColumn) throws CJException, JDOMException {
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);
        Element cmdLineField = (Element) currColumn.getColumnFieldXpath("command-line").selectSingleNode(listItemNode);
        String cmdLineValue = langResource.lookup("Command") + ": ";
        // A missing or blank command-line still writes the row, showing only the label.
        if (cmdLineField != null && cmdLineField.getTextTrim().length() > 0) cmdLineValue += cmdLineField.getTextTrim();
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(cmdLineValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();

        renderer.openRow();
        renderer.openCell();
        Element syncField = (Element) currColumn.getColumnFieldXpath("synchronize").selectSingleNode(listItemNode);
        String syncValue = langResource.lookup("Synchronize") + ": ";
        // The synchronize row is always written, with the trimmed text when present.
        if (syncField != null && syncField.getTextTrim().length() > 0) syncValue += syncField.getTextTrim();
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(syncValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();
    }

    /**
     * This method renders a "Write" type of action.
     *
     * @param listItemNode The node representing the current item to format.
     * @param renderer     Renderer handling the layout rendering.
     * @param currColumn   Column of the report layout being processed, see {@link ReportColumn}.
     * @throws CJException
     * @throws JDOMException
     */
    private void formatWriteAction(
            Element listItemNode,
            Renderer renderer,
            ReportColumn currColumn) throws CJException, JDOMException {
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);
        Element exprField = (Element) currColumn.getColumnFieldXpath("expression").selectSingleNode(listItemNode);
        String exprValue = langResource.lookup("Expression") + ": ";
        // A missing or blank expression still writes the row, showing only the label.
        if (exprField != null && exprField.getTextTrim().length() > 0) exprValue += exprField.getTextTrim();
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(exprValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();

        renderer.openRow();
        renderer.openCell();
        Element writeValField = (Element) currColumn.getColumnFieldXpath("write-value").selectSingleNode(listItemNode);
        String writeValue = langResource.lookup("Write_Value") + ": ";
        // The write-value row is always written, with the trimmed text when present.
        if (writeValField != null && writeValField.getTextTrim().length() > 0) writeValue += writeValField.getTextTrim();
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(writeValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();

    }

    /**
     * This method renders a "WriteToDatabase" type of action.
     *
     * @param listItemNode The node representing the current item to format.
     * @param renderer     Renderer handling the layout rendering.
     * @param currColumn   Column of the report layout being processed, see {@link ReportColumn}.
     * @throws CJException
     * @throws JDOMException
     */
    private void formatWriteToDatabaseAction(
            Element listItemNode,
            Renderer renderer,
            ReportColumn currColumn) throws CJException, JDOMException {
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);
        Element customDbField = (Element) currColumn.getColumnFieldXpath("custom-db").selectSingleNode(listItemNode);
        String customDbValue = langResource.lookup("Custom_DB") + ": ";
        // This stays "false" when custom-db is missing or blank. In that case the Custom DB row
        // shows only its label.
        String customBoolean = "false";
        if (customDbField != null && customDbField.getTextTrim().length() > 0) {
            customBoolean = customDbField.getTextTrim();
            customDbValue = customDbValue + customBoolean;
        }
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(customDbValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();
        // The connect string and insert SQL rows appear only when custom-db is exactly "true". The
        // match is case-sensitive, so "TRUE" or a missing node hides them.
        if (customBoolean.equals("true")) {
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);
            Element connectStrField = (Element) currColumn.getColumnFieldXpath("connect-string").selectSingleNode(listItemNode);
            String connectStrValue = langResource.lookup("Database_Connect_String") + ": ";
            // A blank connect string still shows the label.
            if (connectStrField != null && connectStrField.getTextTrim().length() > 0) connectStrValue += connectStrField.getTextTrim();
            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(connectStrValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);
            Element insertSQLField = (Element) currColumn.getColumnFieldXpath("insert-sql").selectSingleNode(listItemNode);
            String insertSQLValue = langResource.lookup("Insert_SQL") + ": ";
            // A blank insert SQL still shows the label.
            if (insertSQLField != null && insertSQLField.getTextTrim().length() > 0) insertSQLValue += insertSQLField.getTextTrim();
            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText(insertSQLValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }
    }

    /**
     * This method renders a "Print" type of action.
     *
     * @param listItemNode The node representing the current item to format.
     * @param renderer     Renderer handling the layout rendering.
     * @param currColumn   Column of the report layout being processed, see {@link ReportColumn}.
     * @throws CJException
     * @throws JDOMException
     */
    private void formatPrintAction(
            Element listItemNode,
            Renderer renderer,
            ReportColumn currColumn) throws CJException, JDOMException {
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);
        Element printerNameField = (Element) currColumn.getColumnFieldXpath("printer-name").selectSingleNode(listItemNode);
        String printerNameValue = langResource.lookup("Printer_Name") + ": ";
        // A missing or blank printer-name still writes the row, showing only the label.
        if (printerNameField != null && printerNameField.getTextTrim().length() > 0) printerNameValue += printerNameField.getTextTrim();
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(printerNameValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();
    }

    /**
     * This method renders a "SNMPTrap" type of action.
     *
     * @param listItemNode The node representing the current item to format.
     * @param renderer     Renderer handling the layout rendering.
     * @param currColumn   Column of the report layout being processed, see {@link ReportColumn}.
     * @throws CJException
     * @throws JDOMException
     */
    private void formatSnmpTrapAction(Element listItemNode,
                                      Renderer renderer,
                                      ReportColumn currColumn) throws CJException, JDOMException {
        renderer.openRow();
        renderer.openCell(indentedCellAttributes);
        Element trapNumberField = (Element) currColumn.getColumnFieldXpath("trap-number").selectSingleNode(listItemNode);
        Element snmpServiceListElement = listItemNode.getChild("snmp-service-list");
        String trapNumber = "?";
        // "?" is kept when there is no snmp-service-list or it has no list-item children. Once
        // items exist, the text starts empty and collects each network-address found.
        String trapAddress = "?";
        if (trapNumberField != null && trapNumberField.getTextTrim().length() > 0) {
            trapNumber = trapNumberField.getTextTrim();
        }
        if (snmpServiceListElement != null) {
            // getChildren returns an empty list rather than null, so the loop below needs no null
            // check.
            List snmpAddressElements = snmpServiceListElement.getChildren("list-item");
            if (snmpAddressElements.size() > 0) {
                trapAddress = "";
            }
            XPath addressXPath = XPath.newInstance("string[@name='network-address']");
            for (Iterator iterator = snmpAddressElements.iterator(); iterator.hasNext();) {
                Element snmpServiceElement = (Element) iterator.next();
                // Items without a network-address string are skipped and add nothing to the
                // address text.
                Element networkAddressElement = (Element) addressXPath.selectSingleNode(snmpServiceElement);
                if (networkAddressElement != null) {
                    trapAddress += networkAddressElement.getText();
                    if (iterator.hasNext()) trapAddress += ", ";
                }
            }
        }
        // The trap number and the address text go in as arguments, so where they appear depends on
        // the localized text.
        String trapNumberValue = langResource.lookup("Trap_Number_", new Object[]{trapNumber, trapAddress});
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(trapNumberValue);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();
    }

    /**
     * This method renders common "Criteria" properties for all Action types, namely 'alarm-type', 'delay-time' &
     * 'delay-type', and 'schedule-group' & 'schedule-state'.
     *
     * @param listItemNode The node representing the current item to format.
     * @param renderer     Renderer handling the layout rendering.
     * @param currColumn   Column of the report layout being processed, see {@link ReportColumn}.
     * @throws CJException
     * @throws JDOMException
     */
    private void formatActionCriteria(Element listItemNode,
                                      Renderer renderer,
                                      ReportColumn currColumn) throws CJException, JDOMException {

        //*********Add Alarm Type
        Element alarmTypeField = (Element) currColumn.getColumnFieldXpath("alarm-type").selectSingleNode(listItemNode);
        // The title row is always written. The lines below it are added only for criteria that are
        // present and enabled.
        String rowTitle = staticTextLangResource.lookup("Perform_action") + " ";
        String alarmTypeValue = databaseLangResource.lookup("Always");

        renderer.openRow();
        renderer.openCell(indentedCellAttributes);
        renderer.openParagraph(currColumn.getCellFontAttributes());
        renderer.addText(rowTitle);
        renderer.closeParagraph();
        renderer.closeCell();
        renderer.closeRow();
        //Without an alarm type field only the title row is shown
        if (alarmTypeField != null && alarmTypeField.getTextTrim().length() > 0) {
            // "1" maps to the in-alarm transition and "2" to return to normal. Any other non-blank
            // value keeps the default "Always".
            if (alarmTypeField.getTextTrim().compareToIgnoreCase("1") == 0) {
                //IN ALARM FIELD
                alarmTypeValue =
                        staticTextLangResource.lookup("Only_for_transition") + " " + databaseLangResource.lookup("In_Alarm");
            } else if (alarmTypeField.getTextTrim().compareToIgnoreCase("2") == 0) {
                //Return to Normal
                alarmTypeValue =
                        staticTextLangResource.lookup("Only_for_transition") + " " + databaseLangResource.lookup("Return_to_Normal");
            }
            renderer.openRow();
            renderer.openCell(indentedCellAttributes);
            renderer.openParagraph(currColumn.getCellFontAttributes());
            renderer.addText("- " + alarmTypeValue);
            renderer.closeParagraph();
            renderer.closeCell();
            renderer.closeRow();
        }

        //*******Add Delayed Action
        if (CoreProduct.doesDelayedActions()) {
            // Both delay fields must be non-blank for the delay row to be shown.
            Element delayTimeField = (Element) currColumn.getColumnFieldXpath("delay-time").selectSingleNode(listItemNode);
            Element delayTypeField = (Element) currColumn.getColumnFieldXpath("delay-type").selectSingleNode(listItemNode);
            String delayTimeValue = staticTextLangResource.lookup("Wait_for_X_then_run_if_XX");
            String delayTypeValue = "";

            //Need to have BOTH delay time AND delay type to be valid display delayed action
            if (delayTimeField != null
                    && delayTimeField.getTextTrim().length() > 0
                    && delayTypeField != null
                    && delayTypeField.getTextTrim().length() > 0
                    && delayTimeField.getTextTrim().compareToIgnoreCase("0") != 0) {
                if (delayTypeField.getTextTrim().compareToIgnoreCase("0") == 0) {
                    delayTypeValue = databaseLangResource.lookup("Return_to_Normal");
                } else if (delayTypeField.getTextTrim().compareToIgnoreCase("1") == 0) {
                    delayTypeValue = databaseLangResource.lookup("Acknowledged");
                }
                //Compute the delay time (minutes) as hours:minutes
                int mins = Integer.valueOf(delayTimeField.getTextTrim());
                NumberFormat minutesFormat = NumberFormat.getInstance();
                minutesFormat.setMinimumIntegerDigits(2);
                // Hours are joined as a raw int, so they are never padded or grouped. Minutes go
                // through the default-locale NumberFormat only to force two digits. String.replace
                // swaps every literal "{0}" in the looked-up template, not just the first.
                delayTimeValue = delayTimeValue.replace("{0}", ((mins / 60) + ":" + minutesFormat.format(mins % 60)));

                //Replace the arguments back into the string
                delayTimeValue = delayTimeValue.replace("{1}", delayTypeValue);

                renderer.openRow();
                renderer.openCell(indentedCellAttributes);
                renderer.openParagraph(currColumn.getCellFontAttributes());
                renderer.addText("- " + delayTimeValue);
                renderer.closeParagraph();
                renderer.closeCell();
                renderer.closeRow();
            }
        }

        //*****Add Scheduled OR Action 
        if (CoreProduct.doesScheduledActions()) {
            // Both schedule fields are read with the column's XPath for this action node.
            Element scheduleGroupField = (Element) currColumn.getColumnFieldXpath("schedule-group").selectSingleNode(listItemNode);
            Element scheduleStateField = (Element) currColumn.getColumnFieldXpath("schedule-state").selectSingleNode(listItemNode);
            String scheduleGroupValue = staticTextLangResource.lookup("Run_if_schedule_group_X_is_XX");
            String scheduleStateValue = "";

            //Need to have BOTH sched group AND sched state 
            if (scheduleGroupField != null
                    && scheduleGroupField.getTextTrim().length() > 0
                    && scheduleStateField != null
                    && scheduleStateField.getTextTrim().length() > 0) {
                // Only 0 counts as unoccupied; any other integer shows as occupied. Non-numeric
                // text throws NumberFormatException.
                int state = Integer.valueOf(scheduleStateField.getTextTrim());
                if (state == 0) //Unoccupied
                {
                    scheduleStateValue = databaseLangResource.lookup("Unoccupied");
                } else {
                    scheduleStateValue = databaseLangResource.lookup("Occupied");
                }

                //Replace into the string using the xml schedule group name (Replace
                //arguments back into string)
                scheduleGroupValue = scheduleGroupValue.replace("{0}", scheduleGroupField.getTextTrim());
                scheduleGroupValue = scheduleGroupValue.replace("{1}", scheduleStateValue);

                renderer.openRow();
                renderer.openCell(indentedCellAttributes);
                renderer.openParagraph(currColumn.getCellFontAttributes());
                renderer.addText("- " + scheduleGroupValue);
                renderer.closeParagraph();
                renderer.closeCell();
                renderer.closeRow();
            }
        }
    }
}
