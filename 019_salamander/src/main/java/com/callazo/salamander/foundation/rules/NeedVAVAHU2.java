package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/*
Test
    IF
        Equipment
            VAV FPB Terminal Unit ("variable_air_volume_zone")   has "_run_opt_strt"
        and
        Equipment
            Variable Air Volume Air Handling Unit ("variable_air_volume_ahu")   does not have "_run_req"
    then true, otherwise false
*/
public class NeedVAVAHU2 implements Rule {

    /**
     * All four conditions must hold: a VAV zone exists, one of them has "_run_opt_strt" selected,
     * at least one VAV AHU exists, and no AHU has "_run_req" selected.
     */
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] zoneTypes = {"variable_air_volume_zone"};
        List zoneList = query.findEquipmentByType(zoneTypes);
        if (zoneList.size() > 0) {
            List optionalStartList = query.findEquipmentWithSelectedICE(zoneList, "_run_opt_strt");
            if (optionalStartList.size() > 0) {
                String[] types = {"variable_air_volume_ahu"};
                List ahuList = query.findEquipmentByType(types);
                // With no AHU at all this returns false. NeedVAVAHU1 flags that case.
                if (ahuList.size() > 0) {
                    // The list holds AHUs that do have "_run_req" selected, so an empty list means
                    // none does.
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
