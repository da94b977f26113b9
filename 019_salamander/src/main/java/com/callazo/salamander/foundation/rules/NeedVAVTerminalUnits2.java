package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/*
IF
        Variable Air Volume Air Handling Unit         must have "_run_req"
and
       not Variable Air Volume Terminal Units         means any "variable_air_volume_zone"
THEN PASS
*/
public class NeedVAVTerminalUnits2 implements Rule {

    /**
     * True when at least one VAV AHU has "_run_req" selected and no "variable_air_volume_zone"
     * equipment exists. Without any AHU, or with none requesting a run, it returns false.
     */
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] ahuTypes = {"variable_air_volume_ahu"};
        List ahuList = query.findEquipmentByType(ahuTypes);
        if (ahuList.size() > 0) {
            List requestedRun = query.findEquipmentWithSelectedICE(ahuList, "_run_req");
            if (requestedRun.size() > 0) {
                String[] vavFPBTypez = {"variable_air_volume_zone"};
                List vavFPBList = query.findEquipmentByType(vavFPBTypez);
                if (vavFPBList.size() == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
