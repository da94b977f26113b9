/*
 * Decides whether a project has fan-equipped or electrically heated terminal units, returning on
 * the first match. It first looks for exhaust fan equipment across the whole equipment list.
 * Failing that, it narrows the list to four terminal unit types and asks ProjectQuery, one ICE
 * string at a time, whether any of them has that selection. Every check only tests for a non-empty
 * list, so the order of checks changes how much work is done but not the result.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

public class TerminalUnitsWithFan implements Rule {

	/**
	 * output "There are Terminal Units with Fans selected"
	 * when exhaust_fans,exhaust_fan_bldg_static,exhaust_fan_clg exist OR
	 * when following *_rht_1elec,*_rht_2elec,*_rht_3elec,*_rht_4elec,
	 * *_fan_par,*_fan_ser, *_fan_1spd,*_fan_2spd, *_fan_3spd,*_ht_1elec,
	 * *_ht_2elec,*_ht_3elec,*_ht_4elec,*_ht_scr,*_rht_scr selected
	 */
	@Override
	public boolean evaluate(Project project) {
		ProjectQuery query = new ProjectQuery(project);
		String[] exhaustFanTypes = {"exhaust_fans","exhaust_fan_bldg_static","exhaust_fan_clg"};
		// Exhaust fans alone are enough: any equipment of these three types makes the rule pass
		// without looking at ICE selections.
		List equipmentList = query.findEquipmentByType(project.getEquipmentList(), exhaustFanTypes);
		if (equipmentList.size() > 0) {
			return true;
		}
		// The ICE checks below look only within these four types, so selections on equipment of
		// other types never make the rule pass.
		String[] types = {"dual_duct_zone","variable_air_volume_zone","unit_heaters","zone_reheat"};
		List terminalUnitsList = query.findEquipmentByType(project.getEquipmentList(), types);
		// With no equipment of these types, the ICE checks are skipped and the rule fails.
		if (terminalUnitsList.size() > 0) {
			// Each call rescans the same narrowed list for one ICE string. Fifteen strings are
			// tried: the reheat and fan options first, then the heating options and the two scr
			// options.
			List equipmentWithICEList = query.findEquipmentWithSelectedICE(terminalUnitsList, "_rht_1elec");
			if (equipmentWithICEList.size() > 0) {
				return true;
			}
			equipmentWithICEList = query.findEquipmentWithSelectedICE(terminalUnitsList, "_rht_2elec");
			if (equipmentWithICEList.size() > 0) {
				return true;
			}
			equipmentWithICEList = query.findEquipmentWithSelectedICE(terminalUnitsList, "_rht_3elec");
			if (equipmentWithICEList.size() > 0) {
				return true;
			}
			equipmentWithICEList = query.findEquipmentWithSelectedICE(terminalUnitsList, "_rht_4elec");
			if (equipmentWithICEList.size() > 0) {
				return true;
			}
			equipmentWithICEList = query.findEquipmentWithSelectedICE(terminalUnitsList, "_fan_par");
			if (equipmentWithICEList.size() > 0) {
				return true;
			}
			equipmentWithICEList = query.findEquipmentWithSelectedICE(terminalUnitsList, "_fan_ser");
			if (equipmentWithICEList.size() > 0) {
				return true;
			}
			equipmentWithICEList = query.findEquipmentWithSelectedICE(terminalUnitsList, "_fan_1spd");
			if (equipmentWithICEList.size() > 0) {
				return true;
			}
			equipmentWithICEList = query.findEquipmentWithSelectedICE(terminalUnitsList, "_fan_2spd");
			if (equipmentWithICEList.size() > 0) {
				return true;
			}
			equipmentWithICEList = query.findEquipmentWithSelectedICE(terminalUnitsList, "_fan_3spd");
			if (equipmentWithICEList.size() > 0) {
				return true;
			}
			equipmentWithICEList = query.findEquipmentWithSelectedICE(terminalUnitsList, "_ht_1elec");
			if (equipmentWithICEList.size() > 0) {
				return true;
			}
			equipmentWithICEList = query.findEquipmentWithSelectedICE(terminalUnitsList, "_ht_2elec");
			if (equipmentWithICEList.size() > 0) {
				return true;
			}
			equipmentWithICEList = query.findEquipmentWithSelectedICE(terminalUnitsList, "_ht_3elec");
			if (equipmentWithICEList.size() > 0) {
				return true;
			}
			equipmentWithICEList = query.findEquipmentWithSelectedICE(terminalUnitsList, "_ht_4elec");
			if (equipmentWithICEList.size() > 0) {
				return true;
			}
			equipmentWithICEList = query.findEquipmentWithSelectedICE(terminalUnitsList, "_ht_scr");
			if (equipmentWithICEList.size() > 0) {
				return true;
			}
			equipmentWithICEList = query.findEquipmentWithSelectedICE(terminalUnitsList, "_rht_scr");
			if (equipmentWithICEList.size() > 0) {
				return true;
			}
		}
		// Reached when no exhaust fan exists and no terminal unit has any of the fifteen
		// selections.
		return false;
	}
}
