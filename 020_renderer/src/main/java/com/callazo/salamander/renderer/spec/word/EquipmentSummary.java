/*
 * Builds an HTML table of point counts per equipment item and hands it back as a parsed XML
 * element. getSummary writes the header, then two rows for each equipment item, then the footer.
 * Each row's totals are added to instance fields, and the footer reads those fields back, so rows
 * must be built before the footer. The fields start at zero and are never reset, so calling
 * getSummary again on the same instance adds the new totals to the old ones.
 */
package com.callazo.salamander.renderer.spec.word;

import com.callazo.salamander.common.XMLDocument;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.foundation.types.PointConstants;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class EquipmentSummary implements PDDConstants, PointConstants
{
    /**
     * Project-wide running totals, each equal to the sum of per-item count times quantity, written
     * out by getTableFooter.
     */
    private int totalAIs = 0;
    private int totalAOs = 0;
    private int totalBIs = 0;
    private int totalBOs = 0;
    private int totalAVs = 0;
    private int totalBVs = 0;
    private int totalLPs = 0;
    private int totalSHs = 0;
    private int totalTrends = 0;
    private int totalAlarms = 0;
    private int totalGraphics = 0;

    public	EquipmentSummary()
    {
        // default constructor
    }

    /**
     * The markup is built only for a non-empty list; the resulting string is parsed by XMLDocument
     * and its root element, equipmentsummary, is returned.
     */
    public Element getSummary(List equipmentList) throws Exception
    {
        String summaryString = null;

        if (equipmentList.size()>0)
        {
            summaryString = "<equipmentsummary>";
            summaryString += getTableHeader();

            // Rows are built before the footer because getEquipmentRow fills the totals fields
            // that getTableFooter prints.
            Iterator equipmentIterator = equipmentList.iterator();

            while (equipmentIterator.hasNext())
                summaryString += getEquipmentRow((Equipment)equipmentIterator.next());

            summaryString += getTableFooter();
            // Closes the tbody that getTableHeader opened, along with the table and the root
            // element.
            summaryString += "</tbody></table></equipmentsummary>";
        }

        XMLDocument xmlDoc = new XMLDocument();
        xmlDoc.loadDocumentFromString(summaryString);

        return xmlDoc.getRootElement();
    }

    /**
     * Produces two header rows over 13 columns. The first groups them as 2 blank, 4 "Hardware
     * Points", 6 "Software Points" and 1 blank; the second names each column. The string ends with
     * an open tbody.
     */
    private String getTableHeader()
    {
        StringBuilder thead = new StringBuilder();
        thead.append("<table style='border-collapse:collapse;border:none;font-size:9pt' align='center' border='1' bordercolor='black' cellpadding='3' cellspacing='0'>");
        thead.append("<thead><tr>" +
                "<th colspan='2' style='border:none'/>");
        thead.append("<th colspan='4' style='border-left-width:2px ; border-right-width:2px ; border-top-width:2px; border-bottom-width:2px'>Hardware Points</th>");
        thead.append("<th colspan='6' style='border-right-width:2px ; border-top-width:2px ; border-bottom-width:2px'>Software Points</th>");
        thead.append("<th style='border:none'/>" +
                "</tr>");
        thead.append("<tr>" +
                "<th style='border-left-width:2px ; border-top-width:2px ; border-bottom-width:2px'>Equipment Name</th>");
        thead.append("<th style='border-top-width:2px ; border-bottom-width:2px'>Qty</th>");
        thead.append("<th width='30' style='border-left-width:2px ; border-bottom-width:2px'>AI</th>");
        thead.append("<th width='30' style='border-bottom-width:2px'>AO</th>");
        thead.append("<th width='30' style='border-bottom-width:2px'>BI</th>");
        thead.append("<th width='30' style='border-bottom-width:2px ; border-right-width:2px'>BO</th>");
        thead.append("<th width='30' style='border-bottom-width:2px'>AV</th>");
        thead.append("<th width='30' style='border-bottom-width:2px'>BV</th>");
        thead.append("<th style='border-bottom-width:2px'>Loop</th>");
        thead.append("<th style='border-bottom-width:2px'>Sched</th>");
        thead.append("<th style='border-bottom-width:2px'>Trend</th>");
        thead.append("<th style='border-bottom-width:2px ; border-right-width:2px'>Alarm</th>");
        thead.append("<th style='border-bottom-width:2px ; border-right-width:2px ; border-top-width:2px'>Show On Graphic</th>");
        thead.append("</tr></thead><tbody>");

        return thead.toString();
    }

    /**
     * Emits two rows per item, and the name cell spans both of them with rowspan 2. The first row
     * gives per-unit counts and the second gives counts times quantity. With quantity 3 and 2 AIs,
     * the rows show 2 and 6, and totalAIs grows by 6.
     */
    private String getEquipmentRow(Equipment equipment) throws Exception
    {
        int qty = equipment.getQuantity();

        StringBuilder row1 = new StringBuilder("<tr style='text-align:center'>");
        row1.append("<td rowspan='2' style='border-left-width:2px ; border-bottom-width:2px'>");
        row1.append(filterDisplayName(equipment.getDisplayName()));
        row1.append("<br/>(Typical of " + qty + ")</td>");

        PointList pointList = equipment.getPoints();

        // point counts by type: AI, AO, BI, BO, AV, BV, loop, schedule, trend, alarm, graphic
        int AIs = pointList.getSize(0);
        // The constants passed to getSize select the point type and must follow the order of the
        // table columns.
        int AOs = pointList.getSize(1);
        int BIs = pointList.getSize(2);
        int BOs = pointList.getSize(3);
        int AVs = pointList.getSize(4);
        int BVs = pointList.getSize(5);
        int LPs = pointList.getSize(6);
        int SHs = pointList.getSize(7);
        int Trends = pointList.getSize(8);
        int Alarms = pointList.getSize(9);
        int Graphics = pointList.getSize(10);

        // Fills the Qty column for the per-unit row; the quantity itself appears in the name cell.
        row1.append("<td>Each</td>");
        row1.append("<td style='border-left-width:2px'>" + AIs + "</td>");
        row1.append("<td>" + AOs + "</td>");
        row1.append("<td>" + BIs + "</td>");
        row1.append("<td style='border-right-width:2px'>" + BOs + "</td>");
        row1.append("<td>" + AVs + "</td>");
        row1.append("<td>" + BVs + "</td>");
        row1.append("<td>" + LPs + "</td>");
        row1.append("<td>" + SHs + "</td>");
        row1.append("<td>" + Trends + "</td>");
        row1.append("<td style='border-right-width:2px'>" + Alarms + "</td>");
        row1.append("<td style='border-right-width:2px'>" + Graphics + "</td></tr>");

        // This row has one cell fewer than the first, because the name cell from the row above
        // still covers the first column.
        StringBuilder row2 = new StringBuilder("<tr style='text-align:center ; font-weight:bold ; background-color:lightgrey'>");
        row2.append("<td style='border-bottom-width:2px'>Total (x" + qty + ")</td>");
        row2.append("<td style='border-left-width:2px ; border-bottom-width:2px'>"+ AIs*qty +"</td>");
        row2.append("<td style='border-bottom-width:2px'>"+ AOs*qty + "</td>");
        row2.append("<td style='border-bottom-width:2px'>"+ BIs*qty +"</td>");
        row2.append("<td style='border-right-width:2px ; border-bottom-width:2px'>"+ BOs*qty +"</td>");
        row2.append("<td style='border-bottom-width:2px'>"+ AVs*qty +"</td>");
        row2.append("<td style='border-bottom-width:2px'>"+ BVs*qty +"</td>");

        row2.append("<td style='border-bottom-width:2px'>"+ LPs*qty +"</td>");
        row2.append("<td style='border-bottom-width:2px'>"+ SHs*qty +"</td>");
        row2.append("<td style='border-bottom-width:2px'>"+ Trends*qty +"</td>");
        row2.append("<td style='border-right-width:2px ; border-bottom-width:2px'>"+ Alarms*qty +"</td>");
        row2.append("<td style='border-right-width:2px ; border-bottom-width:2px'>"+ Graphics*qty +"</td></tr>");

        // Totals are accumulated here as a side effect, so each item must pass through this method
        // exactly once per summary.
        totalAIs += AIs*qty;
        totalAOs += AOs*qty;
        totalBIs += BIs*qty;
        totalBOs += BOs*qty;
        totalAVs += AVs*qty;
        totalBVs += BVs*qty;
        totalLPs += LPs*qty;
        totalSHs += SHs*qty;
        totalTrends += Trends*qty;
        totalAlarms += Alarms*qty;
        totalGraphics += Graphics*qty;

        return row1.toString() + row2.toString();
    }

    /**
     * Adds a spacer row, then the project totals row, whose label spans the Name and Qty columns,
     * then a hardware/software split row.
     */
    private String getTableFooter()
    {
        StringBuilder tFooter = new StringBuilder("<tr><td style='border:none' colspan='12'>&#160;</td></tr>");

        tFooter.append("<tr style='text-align:center ; font-weight:bold ; background-color:lightgrey'>" +
                "<td style='border-top-width:2px ; border-bottom-width:2px ; border-left-width:2px' colspan='2'>Project Totals</td>" +
                "<td style='border-top-width:2px ; border-bottom-width:2px ; border-left-width:2px'>").append(totalAIs).append("</td>" +
                "<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalAOs).append("</td>" +
                "<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalBIs).append("</td>" +
                "<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalBOs).append("</td>" +
                "<td style='border-top-width:2px ; border-bottom-width:2px; border-left-width:2px'>").append(totalAVs).append("</td>" +
                "<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalBVs).append("</td>" +
                "<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalLPs).append("</td>" +
                "<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalSHs).append("</td>" +
                "<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalTrends).append("</td>" +
                "<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalAlarms).append("</td>" +
                "<td style='border-top-width:2px ; border-bottom-width:2px; border-left-width:2px; border-right-width:2px'>").append(totalGraphics).append("</td></tr >");

        // Hardware is AI+AO+BI+BO and software is AV+BV+loop+schedule+trend+alarm; graphics count
        // toward neither. With hardware totals 6, 2, 4 and 3, this shows "Total Hardware ( 15 )".
        tFooter.append("<tr style='text-align:center ; font-weight:bold'>" +
                "<td colspan='6' style='border:none'>Total Hardware ( ")
                .append(totalAIs + totalAOs + totalBIs + totalBOs)
                .append(" )</td><td colspan='6' style='border:none'>Total Software ( ")
                .append(totalAVs + totalBVs + totalLPs + totalSHs + totalTrends + totalAlarms)
                .append(" )</td></tr>");

        return tFooter.toString();
    }

    //escapes & and < so the name can go into the markup
    private String filterDisplayName(String displayName)
    {
        // Every ampersand is replaced, including one already in an entity: "&amp;" becomes
        // "&amp;amp;".
        return displayName.replaceAll("&","&amp;").replaceAll("<","&lt;");
    }
}
