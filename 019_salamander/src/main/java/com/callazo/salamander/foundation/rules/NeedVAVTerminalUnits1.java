package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/*
IF
        Equipment
        Variable Air Volume Air Handling Unit     does not have "_run_req"
		and
        Equipment
        Variable Air Volume Air Handling Unit      does not have "_sat_stpt_tar_"
		and
        Equipment
        Variable Air Volume Air Handling Unit      does not have "_oa_dmpr_co2_zn"
		and
        no Variable Air Volume Zone         ("variable_air_volume_zone")
		then pass
        		
all other cases fail
*/
public class NeedVAVTerminalUnits1 implements Rule {

    /**
     * True when VAV AHUs exist, none has "_run_req", "_sat_stpt_tar_" or "_oa_dmpr_co2_zn"
     * selected, and there are no VAV zones. A project without any AHU returns false.
     */
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] types = {"variable_air_volume_ahu"};
        List ahuList = query.findEquipmentByType(types);
        if (ahuList.size() > 0) {
            List requestedRun = query.findEquipmentWithSelectedICE(ahuList, "_run_req");
            // The option name here ends with an underscore, unlike the "_sat_stpt_tar" used by the
            // multi-zone rules.
            List tar = query.findEquipmentWithSelectedICE(ahuList, "_sat_stpt_tar_");
            List tarco2 = query.findEquipmentWithSelectedICE(ahuList, "_oa_dmpr_co2_zn");
            // All three lists must be empty. One AHU with any of these options stops the flag.
            if (requestedRun.size() == 0 && tar.size() == 0 && tarco2.size() == 0) {
                String[] zoneTypes = {"variable_air_volume_zone"};
                List vavFPBList = query.findEquipmentByType(zoneTypes);
                if (vavFPBList.size() == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
