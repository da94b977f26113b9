/*
 * Replaces a placeholder with a fixed intro row followed by a sub-list of the selected related
 * sections. This only happens when at least one section is selected; otherwise the placeholder is
 * left as it is in the template.
 */
package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.project.Section;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Templates;
import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;
import com.java.ctrlspecbuilder.odt.document.fragment.list.List;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListTemplate;

public class RelatedSectionsWriter {

    public void write(Document document, RelatedSections relatedSections, boolean isCsi2004, Placeholder placeholder) {
        Templates templates = document.getTemplates();

        // Go through master list and find all parts which are selected
        List sectionsList;
        // There is no else branch, so with nothing selected the placeholder keeps its template
        // content.
        if (relatedSections.areAnySectionsSelected()) {
            sectionsList = buildSectionsList(templates, relatedSections, isCsi2004);
            placeholder.replace(sectionsList);
        }
    }

    private List buildSectionsList(Templates templates,
                                   RelatedSections relatedSections,
                                   boolean isCsi2004) {
        ListTemplate sectionsListTemplate = (ListTemplate)templates.getTemplate("Related Sections List");
        ListTemplate productsListTemplate = (ListTemplate)templates.getTemplate("Unformatted List");

        List sectionsList = new List(sectionsListTemplate, true);
        String version = isCsi2004 ? "2004" : "1995";

        java.util.List<Section> sections = relatedSections.getSections(version, true);

        sectionsList.addRow("The following sections constitute related work:");
        // A single sub-list is attached once under the intro row, and every selected section
        // becomes a row in it.
        List productsList = new List(productsListTemplate, true);
        sectionsList.addFragment(productsList);

        for (Section section: sections) {
            // Unselected sections are skipped, giving rows such as "Section <number> - <name>".
            if (section.isSelected()) {
                // Section details.
                String sectionAsString = "Section " + section.getSectionNumber() + " - " + section.getDisplayName();
                productsList.addRow(sectionAsString);
            }
        }
        return sectionsList;
    }
}
