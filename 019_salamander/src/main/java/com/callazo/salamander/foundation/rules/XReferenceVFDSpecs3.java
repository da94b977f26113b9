package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

public class XReferenceVFDSpecs3 implements Rule {

	/**
	 * output "Modify the Terminal Controls specification to make references to VFD Specifications
	 * where products_not_furnished_not_installed with 
	 * variable_frequency_drives not selected AND 
	 * product single_chiller_system,single_cooling_tower exist AND _ct_vfd ice selected
	 */
	@Override
	public boolean evaluate(Project project) {
		
		ProjectQuery query = new ProjectQuery(project);
		//if variable_frequency_drives selected, rule fails
		if (query.isRelatedProductSectionSelected("products_not_furnished_not_installed", "variable_frequency_drives")) {
			return false;
		}
		
		String[] equipmentTypes = {"single_chiller_system","single_cooling_tower"};
		List equipmentFound = query.findEquipmentByType(project.getEquipmentList(), equipmentTypes);
		if (equipmentFound.size() > 0) {
			// One _ct_vfd selection on any chiller or cooling tower is enough. Neither type
			// existing means false.
			List equipmentList = query.findEquipmentWithSelectedICE(equipmentFound, "_ct_vfd");
			if (equipmentList.size() > 0) {
				return true;
			}
		}
		return false;
	}
}
