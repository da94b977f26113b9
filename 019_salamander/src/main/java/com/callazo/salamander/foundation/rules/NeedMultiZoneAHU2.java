package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/*
Test
    IF
        Equipment
            Multiple Zone VAV Terminal Unit         has "_run_opt_strt"
        and
        Equipment
            Multiple Zone Air Handling Unit         does not have "_run_req"
	then true, otherwise false
*/
public class NeedMultiZoneAHU2 implements Rule {

    /**
     * All four conditions must hold: a multi-zone zone exists, one of them has "_run_opt_strt"
     * selected, at least one multi-zone AHU exists, and no AHU has "_run_req" selected.
     */
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] zoneTypes = {"multiple_zone_zone"};
        List multiZoneList = query.findEquipmentByType(zoneTypes);
        if (multiZoneList.size() > 0) {
            List optionalStartList = query.findEquipmentWithSelectedICE(multiZoneList, "_run_opt_strt");
            if (optionalStartList.size() > 0) {
                String[] types = {"multiple_zone_ahu"};
                List ahuList = query.findEquipmentByType(types);
                // With no AHU at all this returns false. NeedMultiZoneAHU1 flags that case.
                if (ahuList.size() > 0) {
                    // This list holds the AHUs that do have "_run_req" selected, so an empty list
                    // means none does.
                    List ahuWithoutRunRequest = query.findEquipmentWithSelectedICE(ahuList, "_run_req");
                    if (ahuWithoutRunRequest.size() == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
