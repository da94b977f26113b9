package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

public class XReferenceBoilerSpecs implements Rule {

	/**
	 * output "Modify Terminal Controls specification to make references to Boiler Specifications
	 * where product single_boiler_system,two_boiler_system,boiler_interface exist AND 
	 * products_not_furnished_not_installed with boiler_controls not selected
	 */
	@Override
	public boolean evaluate(Project project) {
		ProjectQuery query = new ProjectQuery(project);
		String[] boilerTypes = {"single_boiler_system","two_boiler_system","boiler_interface"};
		// Fires when any listed boiler type exists and boiler_controls is not selected. Without
		// boiler equipment the result is false.
		if (query.hasEquipmentOfType(boilerTypes)) {
			boolean result = query.isRelatedProductSectionSelected("products_not_furnished_not_installed", "boiler_controls");
			if (!result) {
				return true;
			}
		}
		return false;
	}
}
