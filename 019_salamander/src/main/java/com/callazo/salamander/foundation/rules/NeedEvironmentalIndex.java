/*
 * Flags a project whose settings ask for an environmental index while some equipment of the listed
 * zone and terminal types has no selected ICE whose reference name contains "eindx_temp". evaluate
 * walks that equipment and asks hasEnvironmentalIndexSelected about each unit, stopping at the
 * first one that fails.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.Iterator;
import java.util.List;

public class NeedEvironmentalIndex implements Rule {

    public boolean evaluate(Project project) {
        // Starts true, so a disabled setting or an empty equipment list gives false. It turns
        // false at the first unit lacking a selected index ICE, which also ends the loop.
        boolean hasEnvironmetalIndex = true;
        boolean hasEnvironmentalIndex = project.getSettings().isEnvironmentalIndex();

        if(hasEnvironmentalIndex) {
            String[] environmentalIndexTypes = {"exhaust_fan_clg", "cabinet_heater", "convective_heater", "unit_heaters",
            "zone_reheat", "fan_coil_units", "unit_ventilators", "heat_pumps",  "water_source_heat_pumps",
            "evaporative_cooler", "makeup_air_units", "dual_duct_zone", "multiple_zone_zone", "single_zone_units",
            "variable_air_volume_zone"};

            ProjectQuery query = new ProjectQuery(project);
            List equipmentList = query.findEquipmentByType(environmentalIndexTypes);
            for (Iterator iterator = equipmentList.iterator(); iterator.hasNext() && hasEnvironmetalIndex; ) {
                Equipment equipment = (Equipment) iterator.next();
                hasEnvironmetalIndex = hasEnvironmentalIndexSelected(query, equipment);
            }
        }

        return !hasEnvironmetalIndex;
    }

    /**
     * Returns true as soon as one matching ICE is selected; equipment with no matching ICE at all
     * gives false.
     */
    private boolean hasEnvironmentalIndexSelected(ProjectQuery query, Equipment equipment) {
         boolean	isEnvironmentalIndex = false;

        List iceEnvironmentalIndexNone = query.findICEsByPartialRefName(equipment, "eindx_temp"); 

		for (Iterator iterator = iceEnvironmentalIndexNone.iterator(); iterator.hasNext() && !isEnvironmentalIndex; )
		{
			ICE	ice = (ICE) iterator.next();
			isEnvironmentalIndex = ice.isSelected();
		}

        return isEnvironmentalIndex;
    }
}
