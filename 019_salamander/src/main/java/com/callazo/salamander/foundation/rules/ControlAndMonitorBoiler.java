/*
 * Returns true when a boiler interface exists but the project's equipment list holds neither a
 * single nor a two boiler system.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

public class ControlAndMonitorBoiler implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        List boilerList = query.findEquipmentByType("boiler_interface");
        if (boilerList.size() > 0) {
            String[] allTypes = new String[]{"single_boiler_system", "two_boiler_system"};
            // Uses the overload that takes an explicit list, here the project's full equipment
            // list.
            List selectedList = query.findEquipmentByType(project.getEquipmentList(), allTypes);
            if (selectedList.size() == 0) {
                return true;
            }
        }
        return false;
    }
}
