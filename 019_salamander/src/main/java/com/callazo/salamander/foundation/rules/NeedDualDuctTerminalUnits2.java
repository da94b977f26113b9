package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/**
 * The AHU has some option that responds to zone requests but zone terminal units are not present
 */
public class NeedDualDuctTerminalUnits2 implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] types1 = new String[]{"dual_duct_ahu",};
        List ahuList = query.findEquipmentByType(types1);
        if (ahuList.size() > 0) {
            //any AHU is a run request sequence
            List selectedList = query.findEquipmentWithSelectedICE(ahuList, "_run_req");
            int number = selectedList.size();
            // A "_run_req" selected on any dual duct air handler, with no dual duct zone present,
            // makes this true. With no air handler at all the result is false.
            if (number > 0) {
                String[] types2 = new String[]{"dual_duct_zone",};
                List zoneList = query.findEquipmentByType(types2);
                if (zoneList.size() == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
