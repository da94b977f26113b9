/*
 * Returns true when a chiller interface exists but the project's equipment list holds neither a
 * single chiller system nor a single air cooled chiller system.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

public class ControlAndMonitorChiller implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] allTypes = new String[]{"single_chiller_system", "single_air_cooled_chiller_system"};
        List chillerList = query.findEquipmentByType("chiller_interface");
        if (chillerList.size() > 0) {
            // Either chiller system type is enough to make the rule false.
            List selectedList = query.findEquipmentByType(project.getEquipmentList(), allTypes);
            if (selectedList.size() == 0) {
                return true;
            }
        }
        return false;
    }
}
