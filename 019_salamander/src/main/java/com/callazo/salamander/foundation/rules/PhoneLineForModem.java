/*
 * Passes exactly when the project settings have the modem option turned on.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;

public class PhoneLineForModem implements Rule {

    public boolean evaluate(Project project) {
    	return project.getSettings().isModem();
    }
}
