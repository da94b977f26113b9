package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

// If any product within hierarchy (Products Not Furnished Not 
//		Installed => variable_frequency_drives)
//		is selected then no related work is required
public class RelatedProductsVFDs implements Rule {

    /**
     * Negated: true when no product under "variable_frequency_drives" within
     * "products_not_furnished_not_installed" is selected, meaning related work is required.
     */
    public boolean evaluate(Project project) {

		ProjectQuery	projectQuery = new ProjectQuery(project);

        return !projectQuery.isRelatedProductSectionSelected ("products_not_furnished_not_installed", "variable_frequency_drives"); 
    }
}
