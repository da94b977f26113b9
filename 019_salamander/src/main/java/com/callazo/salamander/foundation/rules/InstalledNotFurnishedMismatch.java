/*
 * Walks the "products_installed_not_furnished" group section by section for the project's spec
 * version. It returns true at the first selected product whose section number fails the
 * ProjectQuery mismatch check under the CSI 2004 format flag. The check uses only the section
 * number and the flag, so within a section, any selected product is enough.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Product;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;
import com.callazo.salamander.foundation.project.Section;

import java.util.Iterator;

/**
 * A selected installed-not-furnished product lies in a section whose number does not match the spec format.
 */
public class InstalledNotFurnishedMismatch implements Rule {
    @Override
    public boolean evaluate(Project project) {
        // Read once before the loops, and applied to every section.
        boolean isCSI2004 = project.getSettings().isCsi2004Format();
        ProjectQuery projectQuery = new ProjectQuery(project);
        Products products = project.getProducts("products_installed_not_furnished");
        Iterator sectionIterator = products.getProductSections(project.getSpecVersion()).iterator();
        while (sectionIterator.hasNext()) {
            Section section = (Section) sectionIterator.next();
            String sectionNumber = section.getSectionNumber();
            Iterator productIterator = section.getSectionChildren().iterator();
            while (productIterator.hasNext()) {
                Product product = (Product) productIterator.next();
                if (product.isSelected()) {
                    if (projectQuery.isSectionNumberMismatch(isCSI2004, sectionNumber)) {
                        return true;
                    }
                }
            }
        }
        // Also the result when the group has no sections or no selected products.
        return false;
    }
}
