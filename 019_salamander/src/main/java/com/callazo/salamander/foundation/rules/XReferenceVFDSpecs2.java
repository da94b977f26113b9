package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

public class XReferenceVFDSpecs2 implements Rule {

	/**
	 * output "Modify the Terminal Controls specification to make references to VFD Specifications
	 * where products_not_furnished_not_installed with 
	 * variable_frequency_drives not selected AND 
	 * product exhaust_fan_bldg_static exist AND _fan_vfd ice selected
	 */
	@Override
	public boolean evaluate(Project project) {
		
		ProjectQuery query = new ProjectQuery(project);
		//if variable_frequency_drives selected, rule fails
		if (query.isRelatedProductSectionSelected("products_not_furnished_not_installed", "variable_frequency_drives")) {
			return false;
		}
		
		String equipmentType = "exhaust_fan_bldg_static";
		// A single type string is passed here, not an array, so only exhaust_fan_bldg_static units
		// are searched for _fan_vfd.
		List equipmentFound = query.findEquipmentByType(project.getEquipmentList(), equipmentType);
		if (equipmentFound.size() > 0) {
			List equipmentList = query.findEquipmentWithSelectedICE(equipmentFound, "_fan_vfd");
			if (equipmentList.size() > 0) {
				return true;
			}
		}
		return false;
	}
}
