package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/*
If any VAV FPB Zone equipment is selected, then the VAV Air Handling Unit
equipment must also be selected.
Test
    IF
        Equipment
        Terminal Unit means any VAV FPB Zone
    then
        Equipment
        VAV Air Handling Unit means any VAV AHU
*/
public class NeedVAVAHU1 implements Rule {

    /**
     * True when "variable_air_volume_zone" equipment exists and there is no
     * "variable_air_volume_ahu". A project with no zones never flags.
     */
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] zoneTypes = {"variable_air_volume_zone"};
        List zoneList = query.findEquipmentByType(zoneTypes);
        if (zoneList.size() > 0) {
            String[] ahuTypes = {"variable_air_volume_ahu"};
            List ahuList = query.findEquipmentByType(ahuTypes);
            if (ahuList.size() == 0) {
                return true;
            }
        }
        return false;
    }
}
