package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/**
 * The AHU outside air damper responds to zone CO2 but no zone terminal unit damper has CO2 control.
 */
public class NeedDualDuctTerminalUnitsCO2 implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        List ahuList = query.findEquipmentByType("dual_duct_ahu");
        if (ahuList.size() > 0) {
            List selectedList = query.findEquipmentWithSelectedICE(ahuList, "_oa_dmpr_co2_zn");
            int number = selectedList.size();
            if (number > 0) {
                //need to have CO2 on the zone box sequence
                String[] types2 = new String[]{"dual_duct_zone"};
                List zoneList = query.findEquipmentByType(types2);
                // Both no zones at all and zones that all lack "_dmpr_co2" make the rule true.
                // Only a zone with the CO2 damper sequence clears it.
                if (zoneList.size() == 0) {
                    return true;
                } else {
                    List zoneSelectedList = query.findEquipmentWithSelectedICE(zoneList, "_dmpr_co2");
                    if (zoneSelectedList.size() == 0) {
                        return true;
                    }
                }

            }
        }
        return false;
    }
}
