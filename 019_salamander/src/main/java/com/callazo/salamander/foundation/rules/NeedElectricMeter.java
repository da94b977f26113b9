package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/**
 * A kW demand limiting function has been enabled but no electric meters are conditioned for kW demand limiting.
 */
public class NeedElectricMeter implements Rule {
    @Override
    public boolean evaluate(Project project) {
        // True when "_dem" is selected anywhere but no electric meter has it, including when no
        // electric meter exists.
        ProjectQuery query = new ProjectQuery(project);
        //search all equipment for kW demand limiting sequences
        List kwDemandLimitingEquipmentList = query.findEquipmentWithSelectedICE("_dem");
        //see if at least one kW demand limiting sequence exists
        if (kwDemandLimitingEquipmentList.size() > 0) {
            //see if an electric meter exists
            String[] meterTypes = new String[]{"electric_meter"};
            List electricMeters = query.findEquipmentByType(meterTypes);
            if (electricMeters.size() == 0) {
                return true;
            } else {
                //see if an electric meter has kW demand limiting
                List kwDemandLimitingElectricMeters = query.findEquipmentWithSelectedICE(electricMeters, "_dem");
                // The same "_dem" sequence is searched project-wide, then among meters only.
                // Demand limiting selected only on a meter therefore clears the rule.
                if (kwDemandLimitingElectricMeters.size() == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
