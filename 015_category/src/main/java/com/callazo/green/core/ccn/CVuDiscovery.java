package com.callazo.green.core.ccn;

import com.callazo.green.core.ui.UserSession;

/**
 * The discovery of CCN devices a user runs through the controller appliance. A discovery runs
 * while the user's session holds its marker (the session value CVU_DISCOVERY).
 */
public class CVuDiscovery {
    /** The session value that marks a running discovery. */
    public static final String SESSION_KEY = "CVU_DISCOVERY";

    private CVuDiscovery() {
    }

    public static boolean isDiscoveryInProgress(UserSession session) {
        return session != null && session.get(SESSION_KEY) != null;
    }
}
