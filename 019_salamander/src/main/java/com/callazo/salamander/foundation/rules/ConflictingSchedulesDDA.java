/*
 * Returns true only when at least one dual duct air handler and at least one dual duct zone both
 * have the "_run_sch" sequence selected. The air handler side is checked first, and the zones are
 * looked up only after a matching air handler is found.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/**
 * Both a dual duct air handler and a dual duct zone have a run schedule sequence selected.
 */
public class ConflictingSchedulesDDA implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] ahuTypes = new String[]{"dual_duct_ahu"};
        List ahuList = query.findEquipmentByType(ahuTypes);
        if (ahuList.size() > 0) {
            List selectedAhuList = query.findEquipmentWithSelectedICE(ahuList, "_run_sch");
            int number = selectedAhuList.size();
            if (number > 0) {
                String[] zoneTypes = new String[]{"dual_duct_zone",};
                List zoneList = query.findEquipmentByType(zoneTypes);
                List selectedZoneList = query.findEquipmentWithSelectedICE(zoneList, "_run_sch");
                // number is reused for the zone count, because the air handler count is no longer
                // needed once it has passed.
                number = selectedZoneList.size();
                if (number > 0) {
                    return true;
                }
            }
        }
        // Also the result when there is no dual duct air handler at all.
        return false;
    }
}
