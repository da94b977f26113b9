package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

public class XReferenceVFDSpecs4 implements Rule {

	/**
	 * output "Modify the Terminal Controls specification to make references to VFD Specifications
	 * where products_not_furnished_not_installed with 
	 * variable_frequency_drives not selected AND 
	 * product heat_exchanger,hot_water_loop_pumps,single_boiler_system,
	 * two_boiler_system,loop_monitor_and_pumps exist AND _pmp_ld_lg_vfd ice selected  
	 */
	@Override
	public boolean evaluate(Project project) {
		
		ProjectQuery query = new ProjectQuery(project);
		//if variable_frequency_drives selected, rule fails
		if (query.isRelatedProductSectionSelected("products_not_furnished_not_installed", "variable_frequency_drives")) {
			return false;
		}
		
		String[] equipmentTypes = {"heat_exchanger","hot_water_loop_pumps","single_boiler_system",
				"two_boiler_system","loop_monitor_and_pumps"};
		List equipmentFound = query.findEquipmentByType(project.getEquipmentList(), equipmentTypes);
		if (equipmentFound.size() > 0) {
			// One _pmp_ld_lg_vfd selection on any of the five pump, boiler or exchanger types
			// makes the rule fire. None of these types existing means false.
			List equipmentList = query.findEquipmentWithSelectedICE(equipmentFound, "_pmp_ld_lg_vfd");
			if (equipmentList.size() > 0) {
				return true;
			}
		}
		return false;
	}
}
