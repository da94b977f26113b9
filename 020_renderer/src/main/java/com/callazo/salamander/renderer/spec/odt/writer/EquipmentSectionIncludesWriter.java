package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.EquipmentBase;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.fragment.Markers.TableOfContentsMark;
import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListTemplate;

import java.util.List;

/**
 * Fills the "EquipmentSectionIncludes" placeholder with one list: a title row, one row per
 * equipment, then "Point Summary". The "Point Summary" row is always added, even when
 * equipmentList is empty, in which case the list holds only the title and that row.
 */
public class EquipmentSectionIncludesWriter {
    private Document document;

    public EquipmentSectionIncludesWriter(Document document) {
        this.document = document;
    }

    /**
     * Writes the equipment section includes list: a title row, one row per equipment name and a final
     * point summary row.
     * @param equipmentList - Equipment to list.
     */
    public void write(List<EquipmentBase> equipmentList) {
        // Get the list template for generating the equipment section includes.
        ListTemplate sectionIncludesListTemplate = (ListTemplate) document.getTemplates().getTemplate("Equipment Includes");
        // Create a list.
        com.java.ctrlspecbuilder.odt.document.fragment.list.List sectionIncludesList =
                new com.java.ctrlspecbuilder.odt.document.fragment.list.List(sectionIncludesListTemplate);

        // Get the placeholder which will hold the equipment section includes.
        Placeholder placeholder = document.getPlaceholders().getPlaceHolder("EquipmentSectionIncludes");

        // Add a row to the list with the equipment section includes title, marked for the table of contents.
        sectionIncludesList.addRow("Section Includes", new TableOfContentsMark(2));

        // Add a row for each equipment name entry in the section includes list.
        for (EquipmentBase equipment: equipmentList) {
            // Display names are decoded from numeric character entities before use as row text.
            // Rows keep the order of equipmentList.
            sectionIncludesList.addRow(StringUtility.decodeNumericEntities(equipment.getDisplayName()));
        }

        // Add a final section include entry indicating the point summary is also part of the equipment section.
        sectionIncludesList.addRow("Point Summary");

        // Replace the placeholder for the equipment section includes with the list.
        placeholder.replace(sectionIncludesList);
    }
}
