package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

/**
 * The requirements a page definition puts on the locations it is shown at: the definition's
 * expression attribute, when it has one, names nodes (separated by ';') that must exist seen from
 * the location, e.g. "~equipment;schedules".
 */
public class RequireHelper {
    private RequireHelper() {
    }

    /** Whether the location meets the definition's requirements; none are always met. */
    public static boolean checkLocationRequires(CoreNode defNode, CoreNode location) {
        String requires = defNode.getAttribute(CoreNodeConstants.EXPRESSION, "").trim();
        if (requires.isEmpty())
            return true;
        if (location == null)
            return false;
        for (String expression : requires.split(";")) {
            if (expression.trim().isEmpty())
                continue;
            try {
                location.evalToNode(expression.trim());
            } catch (CoreExpressionException e) {
                return false;
            }
        }
        return true;
    }
}
