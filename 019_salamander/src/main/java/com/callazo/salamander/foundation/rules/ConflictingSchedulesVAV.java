/*
 * Returns true only when at least one variable air volume air handler and at least one variable
 * air volume zone both have the "_run_sch" sequence selected. The air handler side is checked
 * first, and the zone lookup runs only after a matching air handler is found.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/**
 * Both a variable air volume air handler and a variable air volume zone have a run schedule sequence selected.
 */
public class ConflictingSchedulesVAV implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] ahuTypes = new String[]{"variable_air_volume_ahu"};
        List ahuList = query.findEquipmentByType(ahuTypes);
        if (ahuList.size() > 0) {
            List selectedAhuList = query.findEquipmentWithSelectedICE(ahuList, "_run_sch");
            int number = selectedAhuList.size();
            if (number > 0) {
                String[] zoneTypes = new String[]{"variable_air_volume_zone",};
                List zoneList = query.findEquipmentByType(zoneTypes);
                List selectedZoneList = query.findEquipmentWithSelectedICE(zoneList, "_run_sch");
                // number is reused for the zone count; the air handler count has already passed
                // its check.
                number = selectedZoneList.size();
                if (number > 0) {
                    return true;
                }
            }
        }
        // Also the result when no variable air volume air handler exists.
        return false;
    }
}
