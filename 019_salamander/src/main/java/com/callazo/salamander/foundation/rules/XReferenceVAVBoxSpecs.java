package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

public class XReferenceVAVBoxSpecs implements Rule {

	/**
	 * output "Modify Terminal Controls specification to make references to VAV Box Specifications
	 * where product dual_duct_zone,variable_air_volume_zone exist AND 
	 * products_not_furnished_not_installed with vav_boxes not selected
	 */
	@Override
	public boolean evaluate(Project project) {
		ProjectQuery query = new ProjectQuery(project);
		String[] vavTypes = {"dual_duct_zone","variable_air_volume_zone"};
		// Fires when dual duct or VAV zone equipment exists and vav_boxes is not selected. Without
		// either type the result is false.
		if (query.hasEquipmentOfType(vavTypes)) {
			boolean result = query.isRelatedProductSectionSelected("products_not_furnished_not_installed", "vav_boxes");
			if (!result) {
				return true;
			}
		}
		return false;
	}
}
