/*
 * Renders a list of network addresses as extra report rows, one row per list-item under the node's
 * "list" child. Each row starts with empty spanned cells for the leading columns. It then writes
 * an address cell, a current-value cell and a communication-status cell, and pads any later
 * spanning columns with non-breaking spaces. The column walk starts at the current column's
 * position in the datasource layout, and a value or status cell is written only when the next
 * column has allow-span set. All output goes straight to the renderer, so format returns the
 * noValue sentinel.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.formatter.GroupedTreeFormatter;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class NetworkAddressFormatter extends AbstractTypeFormatter {
    public NetworkAddressFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        List columnList = getDatasourceLayout().getColumnList();
        // The address cell is taken to occupy the current column's position. If the column is not
        // in the list, indexOf gives -1 and the walk for later cells starts at index 0.
        int startColumnIndex = columnList.indexOf(currColumn);
        // An item with no "list" child produces no rows at all.
        if(listItemNode.getChild("list") != null) {
            List listItems = listItemNode.getChild("list").getChildren("list-item");

            for (Iterator iterator = listItems.iterator(); iterator.hasNext();) {
                int columnIndex = startColumnIndex;
                renderer.openRow();
                ReportAttributes firstColumnCellAttributes = getDatasourceLayout().getReportColumn(0).getCellLevelAttributes();
                // Fills the leading columns with empty cells styled like the first column, so the
                // address lines up under the current column.
                GroupedTreeFormatter.colspanEmptyCells(getLeadingColumns(),firstColumnCellAttributes,renderer);

                // These select named children of one list-item: the address and current value as
                // string elements, the error code as an int element and its text as a string
                // element.
                XPath addressXpath  = XPath.newInstance("child::string[@name='address']");
                XPath curValueXpath     = XPath.newInstance("child::string[@name='cur-value']");
                XPath errorValueXpath  = XPath.newInstance("child::int[@name='error']");
                XPath errorStringXpath     = XPath.newInstance("child::string[@name='error-string']");

                Element item = (Element) iterator.next();
                Element addrElement, curValueElement, errorValueElement, errorStringElement;

                String valueString;
                String tempString;
                ReportAttributes nextAttrs;

                //Address
                addrElement     = (Element) addressXpath.selectSingleNode(item);
                // Attributes for the three data cells come from fixed offsets 0, 1 and 2 past the
                // leading columns, while the allow-span checks use the walking columnIndex.
                nextAttrs   = new ReportAttributes(getDatasourceLayout().getReportColumn(getLeadingColumns() + 0).getCellLevelAttributes());
                nextAttrs.setBorderWidth(1,0);
                // A missing address gives an empty string; otherwise three non-breaking spaces
                // indent the address text.
                renderer.openCell(nextAttrs)
                        .addParagraph(currColumn.getCellFontAttributes(),ensureContent((addrElement==null ? "" : "\u00A0\u00A0\u00A0" + addrElement.getText())))
                        .closeCell();
                columnIndex++;

                // Value
                if(columnList.size() > columnIndex) {
                    // The column after the address is consumed whether or not it allows spanning,
                    // so a non-spanning column simply gets no cell.
                    ReportColumn nextColumn = (ReportColumn)columnList.get(columnIndex++);
                    if(nextColumn.getBooleanOption("allow-span",false)) {
                        curValueElement = (Element) curValueXpath.selectSingleNode(item);
                        nextAttrs   = new ReportAttributes(getDatasourceLayout().getReportColumn(getLeadingColumns() + 1).getCellLevelAttributes());
                        nextAttrs.setBorderWidth(1,0);
                        // A blank or missing current value shows as "?".
                        valueString = "?";
                        if(curValueElement!=null) {
                            tempString = curValueElement.getTextTrim();
                            if(tempString!=null && tempString.length()>0) {
                                valueString = tempString;
                            }
                        }
                        renderer.openCell(nextAttrs)
                                .addParagraph(currColumn.getCellFontAttributes(),ensureContent(valueString))
                                .closeCell();
                    }
                }

                // Comm-Status
                if(columnList.size() > columnIndex) {
                    ReportColumn nextColumn = (ReportColumn)columnList.get(columnIndex++);
                    if(nextColumn.getBooleanOption("allow-span",false)) {
                        errorStringElement  = (Element) errorStringXpath.selectSingleNode(item);
                        errorValueElement   = (Element) errorValueXpath.selectSingleNode(item);
                        String errorResult  = "?";
                        // Both the error code and its text must be present and the code non-blank,
                        // otherwise the cell shows "?". A code of "0" shows only the text, and any
                        // other code is prefixed, so 5 and "timeout" give "5 : timeout".
                        if(errorStringElement!=null && errorValueElement!=null) {
                            String errorNumberString = errorValueElement.getTextTrim();
                            if(errorNumberString!=null && errorNumberString.length() > 0) {
                                if(errorNumberString.equals("0")) {
                                    errorResult = errorStringElement.getTextTrim();
                                }
                                else {
                                    errorResult = errorNumberString + " : " + errorStringElement.getTextTrim();
                                }
                            }
                        }
                        nextAttrs   = new ReportAttributes(getDatasourceLayout().getReportColumn(getLeadingColumns() + 2).getCellLevelAttributes());
                        nextAttrs.setBorderWidth(1,0);
                        renderer.openCell(nextAttrs)
                                .addParagraph(currColumn.getCellFontAttributes(),ensureContent(errorResult))
                                .closeCell();
                    }
                }
                // Each remaining column that allows spanning gets a cell holding one non-breaking
                // space so the row's grid is complete; non-spanning columns are skipped.
                while(columnList.size() > columnIndex) {
                    ReportColumn nextColumn = (ReportColumn)columnList.get(columnIndex++);
                    if(nextColumn.getBooleanOption("allow-span",false)) {
                        nextAttrs   = new ReportAttributes(nextColumn.getCellLevelAttributes());
                        nextAttrs.setBorderWidth(1,0);
                        renderer.openCell(nextAttrs)
                                .addParagraph(currColumn.getCellFontAttributes(),"\u00A0")
                                .closeCell();
                    }
                }

                renderer.closeRow();
            }
        }
        return TypeFormatterManager.noValue;
    }
}
