package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

/**
 * Applies when user defined points exist in the project.
 */
public class EditSchematic implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery projectQuery = new ProjectQuery(project);
        // True whenever any user defined point exists. Equipment and settings play no part.
        return projectQuery.userDefinedPointsExist();
    }
}
