package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

public class XReferenceFanCoilSpecs implements Rule {

	/**
	 * output "Modify Terminal Controls specification to make references to Fan Coil Specifications
	 * where cabinet_heater,convective_heater,fan_coil_units,unit_heaters,unit_ventilators,
	 * zone_reheat exist AND products_not_furnished_not_installed with unit_ventilators not selected
	 */
	@Override
	public boolean evaluate(Project project) {
		ProjectQuery query = new ProjectQuery(project);
		String[] fanCoilTypes = {"cabinet_heater","convective_heater","fan_coil_units","unit_heaters","unit_ventilators","zone_reheat"};
		// The whole fan coil group is gated by the single unit_ventilators selection. Any listed
		// type plus that selection being absent makes the rule fire.
		if (query.hasEquipmentOfType(fanCoilTypes)) {
			boolean result = query.isRelatedProductSectionSelected("products_not_furnished_not_installed", "unit_ventilators");
			if (!result) {
				return true;
			}
		}
		return false;
	}
}
