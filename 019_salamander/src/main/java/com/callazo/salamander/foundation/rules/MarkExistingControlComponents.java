/*
 * Returns true only for a retrofit project whose settings do not mark reuse. A non-retrofit
 * project, or a retrofit with reuse set, gives false.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.Settings;

public class MarkExistingControlComponents implements Rule {
    @Override
    public boolean evaluate(Project project) {
        boolean returnValue = false;
        Settings settings = project.getSettings();
        if (settings.isRetrofit()) {
            if (!settings.isReuse()) {
                returnValue = true;
            }
        }
        return returnValue;
    }
}
