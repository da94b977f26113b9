package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/*
IF
        Equipment
			Multiple Zone Air Handling Unit         must have "_run_req"
and
       not Equipment
        Multiple Zone Terminal Units         means any "multiple_zone_zone"
THEN PASS
*/
public class NeedMultiZoneTerminalUnits2 implements Rule {

    /**
     * True when at least one multi-zone AHU has "_run_req" selected and no "multiple_zone_zone"
     * equipment exists. Without any AHU, or with none requesting a run, it returns false.
     */
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] ahuTypes = {"multiple_zone_ahu"};
        List ahuList = query.findEquipmentByType(ahuTypes);
        if (ahuList.size() > 0) {
            List requestedRun = query.findEquipmentWithSelectedICE(ahuList, "_run_req");
            if (requestedRun.size() > 0) {
                String[] zoneTypes = {"multiple_zone_zone"};
                List multiZoneList = query.findEquipmentByType(zoneTypes);
                if (multiZoneList.size() == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
