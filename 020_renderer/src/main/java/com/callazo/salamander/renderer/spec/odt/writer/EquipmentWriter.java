package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.foundation.project.EquipmentBase;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.fragment.Markers.TableOfContentsMark;
import com.java.ctrlspecbuilder.odt.document.fragment.Section;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListTemplate;
import com.java.ctrlspecbuilder.odt.document.fragment.table.Table;

import java.util.List;

/**
 * Appends each equipment's sequence list and point list table to the "EquipmentSection" section,
 * then optionally a point summary. Fragments are only ever appended, so the call order is the
 * document order, and writing the same equipment twice adds it twice.
 */
public class EquipmentWriter {
    private Document document;
    private ListTemplate sequenceListTemplate;
    private TableOfContentsMark marker;
    private Section equipmentSection;

    /**
     * The templates, the section and a single level-2 table of contents marker are looked up once
     * here and shared by every write on this instance.
     */
    public EquipmentWriter(Document document) {
        this.document = document;
        // Create a table of contents marker at level 2.
        marker = new TableOfContentsMark(2);

        // Get the list template for generating the equipment sequences.
        sequenceListTemplate = (ListTemplate) document.getTemplates().getTemplate("Equipment Sequence");

        // Get the section where the equipment will be written.
        equipmentSection = document.getSections().getSection("EquipmentSection");
    }

    /**
     * The point summary is written only after every equipment entry, so it follows the last
     * equipment in the section.
     */
    public void write(List<EquipmentBase> equipmentList, boolean includePointSummary) {
        // For each equipment entry, write the equipment.
        for (EquipmentBase equipment: equipmentList) {
            write(equipment);
        }

        // Write out the Point Summary under the name "Point Summary".
        if (includePointSummary) {
            // The whole list is passed so the summary table and its project totals cover every
            // equipment written above.
            writePointSummary(equipmentSection, equipmentList);
        }

    }

    /**
     * For one equipment, the sequence list always comes before its point list table.
     */
    public void write(EquipmentBase equipment) {
        // Write each equipment subsection of the equipment section.
        // Equipment name and operation.
        writeSequence(equipmentSection, equipment);
        // Equipment point lists.
        writePointList(equipmentSection, equipment, new PointListWriter());
    }

    /**
     *
     * @param section - Section to write to.
     * @param equipment - Equipment object.
     */
    private void writeSequence(Section section, EquipmentBase equipment) {
        // Create a list for the equipment sequences.
        com.java.ctrlspecbuilder.odt.document.fragment.list.List sequenceList =
                new com.java.ctrlspecbuilder.odt.document.fragment.list.List(sequenceListTemplate);

        // Make sure the list is continuous even if other lists are inserted within the document.
        sequenceList.continueNumbering(true);

        // Create a sequence writer object.
        SequenceWriter sequenceWriter = new SequenceWriter(document, equipment, sequenceList,
                document.getUpdateEntry("content.xml"));

        // Write the sequence with the sequence writer object into the section list.
        sequenceWriter.write();

        // Add the sequence list to the section.
        section.addFragment(sequenceList);
    }

    private void writePointList(Section section, EquipmentBase equipment, PointListWriter pointListWriter) {
        // Get the table containing the point list by calling the point list object's write method.
        Table pointListTable = pointListWriter.write(document, equipment);

        // Add the table to the section.
        section.addFragment(pointListTable);

    }

    /**
     * The heading row uses the same sequence template and continued numbering as the equipment
     * sequence lists, so it continues their numbering. It also uses the shared level-2 table of
     * contents marker.
     */
    private void writePointSummary(Section section, List<EquipmentBase> equipmentList) {
        com.java.ctrlspecbuilder.odt.document.fragment.list.List sequenceList =
                new com.java.ctrlspecbuilder.odt.document.fragment.list.List(sequenceListTemplate);

        // Make sure the list is continuous even if other lists are inserted within the document.
        sequenceList.continueNumbering(true);

        // Add the point summary to the list.
        sequenceList.addRow("Point Summary", marker);

        // Add the list to the section.
        section.addFragment(sequenceList);

        // A new writer is created on each call so its running totals start at zero and never
        // include equipment from an earlier write.
        PointSummaryWriter pointSummaryWriter = new PointSummaryWriter();

        // For an empty equipment list, the "Point Summary" heading is still added but
        // PointSummaryWriter adds no table.
        pointSummaryWriter.write(document, section, equipmentList);
    }
}
