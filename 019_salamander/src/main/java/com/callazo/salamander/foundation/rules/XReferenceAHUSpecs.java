package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

public class XReferenceAHUSpecs implements Rule {

	/**
	 * output "Modify Terminal Controls specification to make references to AHU Specifications
	 * where when dual_duct_ahu,makeup_air_units,multiple_zone_ahu,single_zone_units,
	 * variable_air_volume_ahu, evaporative_cooler exist AND 
	 * products_not_furnished_not_installed with packaged_ahu_controls not selected
	 */
	@Override
	public boolean evaluate(Project project) {
		ProjectQuery query = new ProjectQuery(project);
		String[] ahuTypes = {"dual_duct_ahu","makeup_air_units","multiple_zone_ahu","single_zone_units","variable_air_volume_ahu","evaporative_cooler"};
		// Fires only when at least one of these AHU types exists and packaged_ahu_controls is
		// unselected. Without such equipment the section is never queried.
		if (query.hasEquipmentOfType(ahuTypes)) {
			boolean result = query.isRelatedProductSectionSelected("products_not_furnished_not_installed", "packaged_ahu_controls");
			if (!result) {
				return true;
			}
		}
		return false;
	}
}
