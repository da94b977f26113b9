/*
 * Flags a project that has no "oa_conditions" equipment yet contains at least one unit of a type
 * returned by getEquipmentTypes. The types are scanned in order, and the first type with any
 * equipment ends the scan with true.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.ArrayList;
import java.util.List;

/*
If any equipment is selected, then the Outside Air Conditions equipment
must also be selected.
*/
public class NeedOAMonitoring implements Rule {

    public boolean evaluate(Project project) {

        ProjectQuery query = new ProjectQuery(project);
        // Check if it is already included
        String[] equipmentType = {"oa_conditions"};
        List includedOAConditions = query.findEquipmentByType(equipmentType);
        // If outside air conditions equipment is already present, the rule gives false whatever
        // else the project holds.
        if(includedOAConditions.size() == 0) {
            // check for other equipment targeting
            equipmentType = getEquipmentTypes();
            List equipmentList = new ArrayList();
            for(int i = 0; i < equipmentType.length; i++) {
                // This overload takes the project's equipment list and one type. Because the
                // method returns once the list is non-empty, the list is still empty at the start
                // of every pass.
                equipmentList.addAll(query.findEquipmentByType(project.getEquipmentList(), equipmentType[i]));
                if(equipmentList.size() > 0) {
                    return true;
                }
            }
        }
        return false;

    }

    private String[] getEquipmentTypes() {
        String[] equipmentTypes = {
            "dual_duct_ahu",
            "evaporative_cooler",
            "heat_pumps",
            "multiple_zone_ahu",
            "single_zone_units",
            "unit_ventilators",
            "variable_air_volume_ahu",
            "chilled_water_loop_pumps",
            "single_chiller_system",
            "single_cooling_tower",
            "two_chiller_system_parallel",
            "heat_exchanger" ,
            "hot_water_loop_pumps",
            "single_boiler_system",
            "two_boiler_system",
            "boiler_managers",
            "water_source_heat_pumps"};
        return equipmentTypes;
    }
}
