/*
 * Returns true when at least one piece of equipment of the eleven listed zone, terminal and air
 * handler types has a CO2 damper sequence selected. It builds a ProjectQuery over the project,
 * narrows the equipment by type, then filters that subset by the "_dmpr_co2" sequence key.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/**
 * Some zone or air handling equipment has a CO2 damper sequence selected.
 */
public class CheckLocalCodeCO2 implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] types = new String[]{
                "heat_pumps",
                "water_source_heat_pumps",
                "fan_coil_units",
                "unit_ventilators",
                "single_zone_units",
                "dual_duct_ahu",
                "multiple_zone_ahu",
                "variable_air_volume_ahu",
                "dual_duct_zone",
                "multiple_zone_zone",
                "variable_air_volume_zone"
        };
        List equipment = query.findEquipmentByType(types);
        // With no equipment of these types the rule is false, and the sequence filter is never
        // run.
        if (equipment.size() > 0) {
            List selectedEquipmentList = query.findEquipmentWithSelectedICE(equipment, "_dmpr_co2");
            int number = selectedEquipmentList.size();
            if (number > 0) {
                return true;
            }
        }
        return false;
    }
}
