package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

public class XReferenceVFDSpecs1 implements Rule {

	/**
	 * output "Modify the Terminal Controls specification to make references to VFD Specifications
	 * where products_not_furnished_not_installed with variable_frequency_drives not selected
	 * AND product dual_duct_ahu,variable_air_volume_ahu exist
	 * AND _fan_sa_vfd_fix or _fan_sa_vfd_tar ice selected
	 */
	@Override
	public boolean evaluate(Project project) {
		
		ProjectQuery query = new ProjectQuery(project);
		//if variable_frequency_drives selected, rule fails
		if (query.isRelatedProductSectionSelected("products_not_furnished_not_installed", "variable_frequency_drives")) {
			return false;
		}
		
		String[] equipmentTypes = {"dual_duct_ahu","variable_air_volume_ahu"};
		List equipmentFound = query.findEquipmentByType(project.getEquipmentList(), equipmentTypes);
		if (equipmentFound.size() > 0) {
			// Either supply fan selection suffices. _fan_sa_vfd_tar is queried only when no unit
			// has _fan_sa_vfd_fix.
			List equipmentList = query.findEquipmentWithSelectedICE(equipmentFound, "_fan_sa_vfd_fix");
			if (equipmentList.size() > 0) {
				return true;
			}
			equipmentList = query.findEquipmentWithSelectedICE(equipmentFound, "_fan_sa_vfd_tar");
			if (equipmentList.size() > 0) {
				return true;
			}
		}
		return false;
	}
}
