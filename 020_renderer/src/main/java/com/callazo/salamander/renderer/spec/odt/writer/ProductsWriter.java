/*
 * Fills a placeholder with a nested list of the selected product sections. Each section with
 * selected children gets a row "Section <number> - <name>", followed by a sub-list of its selected
 * products. If no section is selected, a one-row list reading "None" is used instead, so the
 * placeholder is replaced in both cases. The CSI flag chooses whether the "2004" or "1995" section
 * set is listed.
 */
package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.foundation.project.Product;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Section;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Templates;
import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;
import com.java.ctrlspecbuilder.odt.document.fragment.list.List;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListTemplate;

public class ProductsWriter {
    public void write(Document document, Products products, boolean isCsi2004, Placeholder placeholder) {
        Templates templates = document.getTemplates();

        List productsList;

        // Go through master list and find all parts which are selected
        if (products.areAnySectionsSelected())
            productsList = buildSectionsList(templates, products, isCsi2004);
        else
            productsList = buildEmptyList(templates);

        // Runs on both branches, so the placeholder never remains in the output.
        placeholder.replace(productsList);
    }

    private List buildSectionsList(Templates templates, Products products, boolean isCsi2004) {
        ListTemplate sectionsListTemplate = (ListTemplate) templates.getTemplate("Unformatted List");
        // Both lookups fetch the same "Unformatted List" template, once for the section level and
        // once for the product level.
        ListTemplate productsListTemplate = (ListTemplate) templates.getTemplate("Unformatted List");

        List sectionsList = new List(sectionsListTemplate, true);
        String version = isCsi2004 ? "2004" : "1995";

        java.util.List<Section> productSections = products.getProductSections(version);
        for (Section s : productSections) {
            if (s.hasSelectedChildren()) {
                String sectionAsString = "Section " + s.getSectionNumber() + " - " + s.getDisplayName();
                sectionsList.addRow(sectionAsString);

                java.util.List<Product> sectionChildren = s.getSectionChildren();
                if (!sectionChildren.isEmpty()) {
                    // The sub-list is attached right after the section's row, and rows added to it
                    // later still appear under that section.
                    List productsList = new List(productsListTemplate, true);
                    sectionsList.addFragment(productsList);

                    // Add the selected child products.
                    for (Product p : sectionChildren) {
                        // Unselected products are skipped even inside a section that has selected
                        // children.
                        if (p.isSelected()) {
                            // For example, a product named "Valves" with text "Two-way" gives
                            // "Valves: Two-way", and with no text just "Valves".
                            String productAsString = p.getDisplayName() + (p.hasText() ? ": " + p.getText() : "");
                            productsList.addRow(productAsString);
                        }
                    }
                }
            }
        }
        return sectionsList;
    }

    private List buildEmptyList(Templates templates) {
        ListTemplate sectionsListTemplate = (ListTemplate) templates.getTemplate("Unformatted List");
        List bullets = new List(sectionsListTemplate, true);
        bullets.addRow("None");
        return bullets;
    }
}
