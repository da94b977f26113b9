package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/*
If any Multi-Zone Zone equipment is selected, then the Multi-Zone Air
Handling Unit equipment must also be selected.
Test
    IF
        Equipment
        Multiple Zone VAV FPB Terminal Unit means any "multiple_zone_zone"
    then
        Equipment
        Multiple-Zone VAV Air Handling Unit means any "multiple_zone_ahu"
*/
public class NeedMultiZoneAHU1 implements Rule {

    /**
     * True when any "multiple_zone_zone" equipment exists and there is no "multiple_zone_ahu". A
     * project with no zones never flags, whether or not it has AHUs.
     */
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] zoneTypes = {"multiple_zone_zone"};
        List multiZoneList = query.findEquipmentByType(zoneTypes);
        if (multiZoneList.size() > 0) {
            String[] types = {"multiple_zone_ahu"};
            List ahuList = query.findEquipmentByType(types);
            if (ahuList.size() == 0) {
                return true;
            }
        }
        return false;
    }
}
