/*
 * Returns true when at least one boiler manager is present but the project's equipment list holds
 * no single boiler system.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/**
 * A boiler manager equipment item exists but no single boiler system has been specified.
 */
public class NeedBoilerControls implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] types1 = new String[]{"boiler_managers"};
        List boilerManagerList = query.findEquipmentByType(types1);
        if (boilerManagerList.size() > 0) {
            String[] types2 = new String[]{"single_boiler_system"};
            // Only the single boiler type is searched. A project whose only boiler system is a two
            // boiler system still gets true.
            List singleBoilerSystem = query.findEquipmentByType(project.getEquipmentList(), types2);
            if (singleBoilerSystem.size() == 0) {
                return true;
            }
        }
        return false;
    }
}
