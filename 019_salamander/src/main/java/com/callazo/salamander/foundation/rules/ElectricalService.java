/*
 * Has no condition: evaluate ignores the project and always returns true.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;

public class ElectricalService implements Rule {
    @Override
    public boolean evaluate(Project project) {
        return true;
    }
}
