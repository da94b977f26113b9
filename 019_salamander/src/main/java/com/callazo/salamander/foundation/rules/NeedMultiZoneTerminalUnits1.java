package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/*
IF
        Equipment
        Multiple Zone Air Handling Unit         does not have "_run_req"
		and
        Equipment
        Multiple Zone Air Handling Unit      does not have "_sat_stpt_tar"
		and
        no Multiple Zone Terminal Units         ("multiple_zone_zone")
		then pass
		
all other cases fail
*/
public class NeedMultiZoneTerminalUnits1 implements Rule {

    /**
     * True when multi-zone AHUs exist, none of them has "_run_req" or "_sat_stpt_tar" selected,
     * and there are no multi-zone zones. A project without any AHU returns false.
     */
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] types = {"multiple_zone_ahu"};
        List ahuList = query.findEquipmentByType(types);
        if (ahuList.size() > 0) {
            List requestedRun = query.findEquipmentWithSelectedICE(ahuList, "_run_req");
            List tar = query.findEquipmentWithSelectedICE(ahuList, "_sat_stpt_tar");
            // Both lists must be empty. One AHU with either option selected is enough to stop the
            // flag.
            if (requestedRun.size() == 0 && tar.size() == 0) {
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
