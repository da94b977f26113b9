package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/**
 * Zone optimal start is selected but no dual duct air handler has a run request sequence.
 */
public class NeedDualDuctAHU2 implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] types1 = new String[]{"dual_duct_zone",};
        List zoneList = query.findEquipmentByType(types1);
        if (zoneList.size() > 0) {
            List selectedZoneList = query.findEquipmentWithSelectedICE(zoneList, "_run_opt_strt");
            if (selectedZoneList.size() > 0) {
                String[] types2 = new String[]{"dual_duct_ahu",};
                List ahuList = query.findEquipmentByType(types2);
                // With no dual duct air handler the rule stays false; that case is the
                // zone-without-air-handler check of NeedDualDuctAHU1.
                if (ahuList.size() > 0) {
                    //any AHU is a run request sequence
                    List selectedAhuList = query.findEquipmentWithSelectedICE(ahuList, "_run_req");
                    // True when some zone has "_run_opt_strt" selected yet no air handler has
                    // "_run_req".
                    if (selectedAhuList.size() == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
