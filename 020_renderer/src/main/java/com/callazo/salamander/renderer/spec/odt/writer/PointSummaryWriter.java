package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.foundation.project.EquipmentBase;
import com.callazo.salamander.foundation.project.PointList;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.fragment.Section;
import com.java.ctrlspecbuilder.odt.document.fragment.table.Table;
import com.java.ctrlspecbuilder.odt.document.fragment.table.TableTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the point summary table: two rows per equipment (per-unit counts, then counts times
 * quantity) and a final project totals row. The totals are instance fields that only grow, so a
 * second write on the same instance would add to the earlier totals.
 */
public class PointSummaryWriter {
    private int aiTotal = 0;
    private int aoTotal = 0;
    private int biTotal = 0;
    private int boTotal = 0;
    private int avTotal = 0;
    private int bvTotal = 0;
    private int loopTotal = 0;
    private int schedTotal = 0;
    private int trendTotal = 0;
    private int alarmTotal = 0;
    private int graphicTotal = 0;

    /**
     * For an empty list nothing is added, not even a totals row. The totals row must be built
     * after all equipment rows, because it reads the totals that addEquipmentRow accumulates.
     */
    public void write(Document document, Section section, List<EquipmentBase> equipmentList) {
        if (! equipmentList.isEmpty()) {
            // Get the point summary table template.
            TableTemplate pointSummaryTemplate = (TableTemplate) document.getTemplates().getTemplate("PointSummary");

            // Create a point summary table from the template.
            Table pointSummaryTable = new Table(pointSummaryTemplate);

            // For each piece of equipment, add a summary row for the equipment point list.
            for (EquipmentBase equipment : equipmentList) {
                // Add an equipment row to the table.
                addEquipmentRow(equipment, pointSummaryTable);
            }

            // Add a project total row to the table.
            addProjectTotalsRow(pointSummaryTable);

            // Add the table to the section.
            section.addFragment(pointSummaryTable);
        }
    }

    /**
     * Adds a row into the point summary table for the specified equipment.
     * @param equipment - Equipment object.
     * @param table - Table containing the new row.
     */
    private void addEquipmentRow(EquipmentBase equipment, Table table) {
        // Collect all the point data for this equipment object.
        List<List> pointData = collectPointData(equipment);
        // Add the equipment point list data to the table.
        table.addRow(pointData);
    }

    /**
     * Adds a row into the point summary table containing the project totals for all equipment.
     * @param table - Table containing the new row.
     */
    private void addProjectTotalsRow(Table table) {
        // Collect all the project totals.
        List<List> projectTotalData = collectProjectTotalsData();
        // Add the project totals data to the table.
        table.addRow(projectTotalData);
    }

    /**
     * Generate the equipment point list row data for the point summary table.
     * @param equipment - Equipment object.
     * @return - List of point data containing the two rows describing in equipment point list.
     */
    private List<List> collectPointData(EquipmentBase equipment) {
        // The name cell holds two lines, for example "AHU\n(Typical of 3)" for a quantity of 3.
        String equipName;
        int quantity = equipment.getQuantity();
        equipName = equipment.getDisplayName() + "\n" + "(Typical of " +
                quantity + ")";

        // Get the size of each point collection used to populate the point summary table.
        // Point types are indexed 0..10 in the order AI, AO, BI, BO, AV, BV, loop, schedule, trend, alarm, graphic.
        // Hardware
        PointList pointList = equipment.getPoints();
        // Indices 0..3 are the hardware types that make up "Total Hardware" in
        // collectProjectTotalsData.
        int aiSize = pointList.getSize(0);
        int aoSize = pointList.getSize(1);
        int biSize = pointList.getSize(2);
        int boSize = pointList.getSize(3);
        // Software
        int avSize = pointList.getSize(4);
        int bvSize = pointList.getSize(5);
        int loopSize = pointList.getSize(6);
        int schedSize = pointList.getSize(7);
        int trendSize = pointList.getSize(8);
        int alarmSize = pointList.getSize(9);
        int graphicSize = pointList.getSize(10);

        // Multiply the size of each point collection by the equipment quantity.
        int aiSubTotal = aiSize * quantity;
        // Each subtotal is the per-unit count times quantity: 4 AI points with quantity 3 give 12.
        // This is int arithmetic, so very large products wrap around without an error.
        int aoSubTotal = aoSize * quantity;
        int biSubTotal = biSize * quantity;
        int boSubTotal = boSize * quantity;
        int avSubTotal = avSize * quantity;
        int bvSubTotal = bvSize * quantity;
        int loopSubTotal = loopSize * quantity;
        int schedSubTotal = schedSize * quantity;
        int trendSubTotal = trendSize * quantity;
        int alarmSubTotal = alarmSize * quantity;
        int graphicSubTotal = graphicSize * quantity;

        // Add the individual point row sub totals to the project totals.
        incrementRunningTotals(aiSubTotal, aoSubTotal, biSubTotal, boSubTotal, avSubTotal, bvSubTotal, loopSubTotal,
                schedSubTotal, trendSubTotal, alarmSubTotal, graphicSubTotal);

        // Populate and return the point summary rows for each equipment object.
        List<List> pointData = new ArrayList<>();

        // Create the first equipment row with single entries.
        pointData.add(Arrays.asList(
                equipName,
                "Each",
                String.valueOf(aiSize),
                String.valueOf(aoSize),
                String.valueOf(biSize),
                String.valueOf(boSize),
                String.valueOf(avSize),
                String.valueOf(bvSize),
                String.valueOf(loopSize),
                String.valueOf(schedSize),
                String.valueOf(trendSize),
                String.valueOf(alarmSize),
                String.valueOf(graphicSize)));

        // Create the second equipment row with sub total entries.
        pointData.add(Arrays.asList(
                "Total (x" + quantity + ")",
                String.valueOf(aiSubTotal),
                String.valueOf(aoSubTotal),
                String.valueOf(biSubTotal),
                String.valueOf(boSubTotal),
                String.valueOf(avSubTotal),
                String.valueOf(bvSubTotal),
                String.valueOf(loopSubTotal),
                String.valueOf(schedSubTotal),
                String.valueOf(trendSubTotal),
                String.valueOf(alarmSubTotal),
                String.valueOf(graphicSubTotal)));

        // Two rows are returned. The first has 13 cells (name, "Each", eleven counts) and the
        // second has 12 (label, eleven subtotals).
        return pointData;
    }

    /**
     * Generate the project total row values.
     * @return rows containing project total data.
     */
    private List<List> collectProjectTotalsData() {
        // Create summary string containing the total hardware sums.
        String hardwareTotal = String.valueOf(aiTotal + aoTotal + biTotal + boTotal);

        // Create a summary string containing the total software sums.
        String softwareTotal = String.valueOf(avTotal + bvTotal + loopTotal + schedTotal + trendTotal + alarmTotal);

        // Create the project total row data.
        List<List> projectTotalData = new ArrayList<>();

        // Add the project sum totals to the total data.
        projectTotalData.add(Arrays.asList(
                "Project Totals",
                String.valueOf(aiTotal),
                String.valueOf(aoTotal),
                String.valueOf(biTotal),
                String.valueOf(boTotal),
                String.valueOf(avTotal),
                String.valueOf(bvTotal),
                String.valueOf(loopTotal),
                String.valueOf(schedTotal),
                String.valueOf(trendTotal),
                String.valueOf(alarmTotal),
                String.valueOf(graphicTotal)));

        // Add the type totals to the total data.
        projectTotalData.add(Arrays.asList(
                "Total Hardware (" + hardwareTotal + ")",
                "Total Software (" + softwareTotal + ")"));

        // The totals row has 12 cells. The type row has only 2. Graphics count in neither sum. For
        // example, AI 12, AO 6, BI 3 and BO 3 give "Total Hardware (24)".
        return projectTotalData;
    }

    /**
     * Increments the running project totals for each point type total and their sums.
     * @param aiTotal - Total of analog inputs.
     * @param aoTotal - Total of analog outputs.
     * @param biTotal - Total of binary inputs.
     * @param boTotal - Total of binary outputs.
     * @param avTotal - Total of analog value points.
     * @param bvTotal - Total of binary value points.
     * @param loopTotal - Total of control loops.
     * @param schedTotal - Total of schedules.
     * @param trendTotal - Total of trends points.
     * @param alarmTotal - Total of alarms.
     * @param graphicTotal - Total of graphics.
     */
    private void incrementRunningTotals(int aiTotal, int aoTotal, int biTotal, int boTotal, int avTotal, int bvTotal,
                                        int loopTotal, int schedTotal, int trendTotal, int alarmTotal, int graphicTotal) {
        // Increment the point totals.
        this.aiTotal += aiTotal;
        // Each parameter shadows the field of the same name, so "this." is needed to reach the
        // field. All eleven are int, so passing arguments in the wrong order still compiles and
        // credits the wrong total.
        this.aoTotal += aoTotal;
        this.biTotal += biTotal;
        this.boTotal += boTotal;
        this.avTotal += avTotal;
        this.bvTotal += bvTotal;
        this.loopTotal += loopTotal;
        this.schedTotal += schedTotal;
        this.trendTotal += trendTotal;
        this.alarmTotal += alarmTotal;
        this.graphicTotal += graphicTotal;
    }
}
