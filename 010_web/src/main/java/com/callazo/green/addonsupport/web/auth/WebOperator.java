package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.web.Link;

import java.util.Set;

/**
 * The operator of a web session, as a web operator provider validated it. A provider may give the
 * operator a start location, a navigation timeout and privileges of its own; by default the web UI
 * chooses the start location, the core's setting gives the timeout and the operator is not the
 * system.
 */
public interface WebOperator extends Operator {
    /** Where the operator's web UI starts; null for the system's default start location. */
    default Link getStartLocation() {
        return null;
    }

    /** Minutes without navigation after which the operator's session ends; 0 for never. */
    default int getNavigationTimeout() {
        return 0;
    }

    /** Whether the operator is the system itself. */
    default boolean isSystem() {
        return false;
    }

    /**
     * The privileges the operator has at the location (null for the system level); null for none,
     * OperatorAdapter.ALL_PRIVILEGES for all.
     */
    default Set<String> getPrivilegeSet(Location location) {
        return null;
    }
}
