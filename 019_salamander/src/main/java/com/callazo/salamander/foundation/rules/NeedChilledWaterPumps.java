/*
 * Returns true when an air cooled chiller system has the "chw_acc_chwp_none" option selected and
 * the project has no chilled water loop pumps.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/**
 * An air cooled chiller has no chilled water pump selected and no chilled water loop pumps exist.
 */
public class NeedChilledWaterPumps implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] types1 = new String[]{"single_air_cooled_chiller_system"};
        List chillerList = query.findEquipmentByType(types1);
        if (chillerList.size() > 0) {
            List pumpNoneSelectedList = query.findEquipmentWithSelectedICE(chillerList, "chw_acc_chwp_none");
            // Some chiller must have that option selected. Otherwise the pump lookup is skipped
            // and the rule is false.
            if (pumpNoneSelectedList.size() > 0) {
                String[] pumpTypes = new String[]{"chilled_water_loop_pumps"};
                List chwPumps = query.findEquipmentByType(pumpTypes);
                // Any chilled water loop pump equipment makes the rule false; no sequence
                // selection on the pumps is checked.
                if (chwPumps.size() == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
