package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

public class XReferenceChillerSpecs implements Rule {

	/**
	 * output "Modify Terminal Controls specification to make references to Chiller Specifications
	 * where product single_air_cooled_chiller_system,single_chiller_system,chiller_interface exist AND 
	 * products_not_furnished_not_installed with chiller_controls not selected
	 */
	@Override
	public boolean evaluate(Project project) {
		ProjectQuery query = new ProjectQuery(project);
		String[] chillerTypes = {"single_air_cooled_chiller_system","single_chiller_system","chiller_interface"};
		// Fires when any listed chiller type exists and chiller_controls is not selected. Without
		// chiller equipment the result is false.
		if (query.hasEquipmentOfType(chillerTypes)) {
			boolean result = query.isRelatedProductSectionSelected("products_not_furnished_not_installed", "chiller_controls");
			if (!result) {
				return true;
			}
		}
		return false;
	}
}
