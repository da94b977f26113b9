/*
 * When the limit bidders setting is off, the result is whatever ProjectQuery reports about the
 * bidders having been modified. With the setting on, it is always false.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;
import com.callazo.salamander.foundation.project.Settings;

public class LimitBidders implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery projectQuery = new ProjectQuery(project);
        Settings settings = project.getSettings();
        if (!settings.isLimitBidders()) {
            return projectQuery.haveBiddersBeenModified();
        }
        return false;
    }
}
