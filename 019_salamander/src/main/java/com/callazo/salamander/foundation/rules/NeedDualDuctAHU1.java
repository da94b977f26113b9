/*
 * Returns true when dual duct zones exist but the project has no dual duct air handler.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

public class NeedDualDuctAHU1 implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] types1 = new String[]{"dual_duct_zone",};
        List zoneList = query.findEquipmentByType(types1);
        if (zoneList.size() > 0) {
            String[] types2 = new String[]{"dual_duct_ahu",};
            // The air handler lookup runs only after zones are found, so without zones the rule is
            // false.
            List ahuList = query.findEquipmentByType(types2);
            if (ahuList.size() == 0) {
                return true;
            }
        }
        return false;
    }
}
