/*
 * Returns true when a parallel two chiller system exists but the project's equipment list holds no
 * single chiller system of either the standard or the air cooled type.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/**
 * A parallel two chiller system exists but no single chiller system has been specified.
 */
public class NeedChillerControls implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] types1 = new String[]{"two_chiller_system_parallel"};
        List chillerManagerList = query.findEquipmentByType(types1);
        if (chillerManagerList.size() > 0) {
            String[] types2 = new String[]{"single_chiller_system", "single_air_cooled_chiller_system"};
            // Either single chiller type is enough to make the rule false, so the air cooled
            // variant counts as specifying one.
            List singleChillerSystem = query.findEquipmentByType(project.getEquipmentList(), types2);
            if (singleChillerSystem.size() == 0) {
                return true;
            }
        }
        return false;
    }
}
