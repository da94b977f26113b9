package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

// true if any product is selected within
//		the 'Products Installed Not Furnished'
public class ProductsInstalledNotFurnished implements Rule {

    /**
     * A new query is built on each call, so no state is kept between evaluations.
     */
    public boolean evaluate(Project project) {

		ProjectQuery	projectQuery = new ProjectQuery(project);

        return projectQuery.isProductSelected ("products_installed_not_furnished"); 
    }
}
