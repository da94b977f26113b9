package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/**
 * The AHU has no run request, supply air temperature request or zone CO2 sequence and zone terminal units are not present.
 */
public class NeedDualDuctTerminalUnits1 implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] types1 = new String[]{"dual_duct_ahu",};
        List ahuList = query.findEquipmentByType(types1);
        if (ahuList.size() > 0) {
            //any AHU is a run request sequence
            List selectedList = query.findEquipmentWithSelectedICE(ahuList, "_run_req");
            int number = selectedList.size();
            // Each later check runs only if the earlier one found nothing. True needs all three
            // sequences absent on every dual duct air handler and no dual duct zone.
            if (number == 0) {
                //any AHU is a supply air temperature setpoint sequence responding to zone heating/cooling request
                selectedList = query.findEquipmentWithSelectedICE(ahuList, "_sat_stpt_tar");
                number = selectedList.size();
                if (number == 0) {
                    //any AHU is outside air damper sequence responding to zone CO2 request
                    selectedList = query.findEquipmentWithSelectedICE(ahuList, "_oa_dmpr_co2_zn");
                    number = selectedList.size();
                    if (number == 0) {
                        String[] types2 = new String[]{"dual_duct_zone",};
                        List zoneList = query.findEquipmentByType(types2);
                        // The cases where one of these sequences is present belong to
                        // NeedDualDuctTerminalUnits2, NeedDualDuctTerminalUnits3 and
                        // NeedDualDuctTerminalUnitsCO2.
                        if (zoneList.size() == 0) {
                            return true;
                        }
                    }
                }
            }

        }
        return false;
    }
}
