package com.callazo.green.web.jsp;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UserSession;

/**
 * Helper classes for JSP's to evaluate expressions and get preferences easily
 * <p/>
 * These methods should avoid throwing exceptions to avoid cluttering JSP files.
 */
public class JspExpressionHelper {

    private static final CJTrace trace = new CJTrace(JspExpressionHelper.class);

    // preference keys ********************************************************************
    public static String AUTODOWNLOADSCHEDULES = "autoDownloadSchedules";

    /**
     * The user session
     */
    private UserSession userSession;

    /**
     * The current node location
     */
    private CoreNode location;

    // Constructors ********************************************************************

    public JspExpressionHelper(UserSession session) {
        // The location is read once here, so later changes to the session's current location are
        // not seen by this helper.
        this.userSession = session;
        this.location = session.getCurrentLocation();
    }

    public JspExpressionHelper(UserSession session, CoreNode location) {
        this.userSession = session;
        this.location = location;
    }


    // expression evaluation ********************************************************************

    /**
     * @param expression - The expression to evaluate
     * @return the expression's string result or an empty string if null or invalid
     */
    public String evalToString(String expression) {
        try {
            String value = location.evalToDisplayValueString(expression, true);
            // A null result becomes an empty string, so callers never get null from this overload.
            if (value == null)
                value = "";
            return value;
        } catch (Throwable th) {
            trace.error("Can not evaluate expression '" + expression + "' at " + location);
            return "";
        }
    }

    public boolean evalIsNull(String expression) {
        try {
            // A failed evaluation also counts as null, so errors and missing values look the same
            // to the caller.
            String value = location.evalToDisplayValueString(expression, true);
            if (value != null)
                return false;
            else
                return true;
        } catch (Throwable th) {
            trace.error("Can not evaluate expression '" + expression + "' at " + location);
            return true;
        }
    }

    /**
     * @param expression     - The expression to evaluate
     * @param defaultResult  - The value to return should the expression not evaluate.
     * @return the expression's string result or default value.
     */
    public String evalToString(String expression, String defaultResult) {
        try {
            // Unlike the one-argument form, a null result is returned as is; only a thrown
            // evaluation falls back to defaultResult.
            return location.evalToDisplayValueString(expression, true);
        } catch (Throwable th) {
            return defaultResult;
        }
    }

    /**
     * @param expression - The expression to evaluate
     * @return the expression's integer string result or defaultResult if invalid
     */
    public int evalToInt(String expression, int defaultResult) {
        try {
            String resultString = location.evalAndWait(expression);
            // Only whole numbers parse, so "3.5", an empty string or null all give defaultResult.
            return Integer.parseInt(resultString);
        } catch (Throwable th) {
            return defaultResult;
        }
    }

    /**
     * @param expression - The expression to evaluate
     * @return the expression's boolean string result or defaultResult if invalid
     */
    public boolean evalToBool(String expression, boolean defaultResult) {
        try {
            String resultString = location.evalAndWait(expression);
            // A null result throws here and so gives defaultResult, and any text other than
            // exactly "true" gives false.
            return resultString.equals("true");
        } catch (Throwable th) {
            return defaultResult;
        }
    }


    /**
     * @param expression - The expression to evaluate
     * @return the expression's boolean string result or false if invalid
     */
    public boolean evalToBool(String expression) {
        try {
            String resultString = location.evalAndWait(expression);
            // Without this a null result would throw and be logged as an evaluation error.
            if (resultString == null)
                resultString = "";
            return resultString.equals("true");
        } catch (Throwable th) {
            trace.error("Can not evaluate expression '" + expression + "' at " + location);

            return false;
        }
    }

    /**
     * @param expression - The expression to evaluate
     * @return true if expression is valid false otherwise
     */
    public boolean expressionIsValid(String expression) {
        try {
            // Both calls must succeed, and the node must exist and be visible, for the expression
            // to count as valid. A null node throws and gives false.
            location.eval(expression);
            CoreNode node = location.evalToNode(expression);
            if (node.getIsInvisible())
                return false;
            else
                return true;
        } catch (Throwable th) {
            return false;
        }
    }

    // Preferences *****************************************

    /**
     * Can use for any boolean preference
     *
     * @param preference - name of preference
     * @return true if preference is set, false otherwise.
     */
    public boolean hasPreference(String preference) {
        return location.getSession().getOperator().getPreferences(location.getSession()).getBooleanValue(preference);
    }
}
