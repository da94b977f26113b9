/*
 * Passes the existing network backbone setting straight through, so the rule holds exactly when
 * that setting is on.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.Settings;

public class MarkExistingEthernet implements Rule {
    @Override
    public boolean evaluate(Project project) {
        Settings settings = project.getSettings();
        return settings.isExistingNetworkBackbone();

    }
}
