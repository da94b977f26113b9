package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsg;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates a password against the password policy and then stores it into the attribute.
 */
public class PasswordValueBinder
    extends ValueBinder {

    private static final CJTrace trace = new CJTrace(PasswordValueBinder.class);

    private int errorNumber;
    /**
     * Holds the outcome of the last setValue until the next setValue, so validate can report it.
     */
    private ValidationDetails result;

    /**
     * Obviously this method should never be called since we don't want the user to see the password value.
     *
     * @param assoc - the Association describing which attribute to use
     * @return - always an empty string
     * @throws com.callazo.green.core.data.CoreExpressionException
     */
    public String getValue(Association assoc)
        throws CoreExpressionException {
        return "";
    }

    /**
     * Validates the string against the password policy and, if valid, sets it in the given attribute.
     * If the string is not valid as a password it is not stored.
     *
     * @param assoc - the Association describing which attribute to use
     * @param value - the new password
     */
    public void setValue(Association assoc, String value) {
        // Cleared first, so if validation throws, validate checks the value again instead of
        // returning an older result.
        result = null;

        try {
            CoreAssociation coreAssoc = (CoreAssociation)assoc;

            // the result is kept so that a following validate call can report it
            result = validatePassword(assoc, value);
            // Identity comparison with the shared VALID instance. The password is stored only when
            // policy validation passed.
            if (result == ValidationDetails.VALID) {
                coreAssoc.getNode().setAttribute(coreAssoc.getAttribute(), value);
            }
        } catch (CJDataValueException e) {
            trace.error("Attribute named " + ((CoreAssociation)assoc).getAttribute().getKey() +
                        " value not set for node at " + ((CoreAssociation)assoc).getNode().getFullPath());
            result = generateError(((CoreAssociation)assoc).getNode().getSession().getUserSession(), value, e);
        }
    }

    private ValidationDetails validatePassword(Association assoc, String value) {
        // With the policy disabled, every value is accepted.
        if (PasswordPolicyManager.getInstance().isPasswordPolicyEnabled()) {
            try {
                CoreAssociation myAssoc = (CoreAssociation)assoc;
                CoreNode thisAttr = myAssoc.getNode();
                // The password attribute node's parent is taken to be the operator node, which
                // must have an operator_exempt child.
                CoreNode oper = thisAttr.getParent();
                // Only "false", in any case, applies the policy. Any other value exempts the
                // operator.
                if (oper.getExpectedChild("operator_exempt").getValueString().equalsIgnoreCase("false")) {
                    String loginName = oper.getAttribute(CoreNode.KEY);
                    Operator thisOper = thisAttr.getSession().getOperator();
                    // The administrator flag comes from the operator logged into the session, not
                    // the operator being changed.
                    PasswordPolicyManager.getInstance()
                        .validatePassword(oper, loginName, value, thisOper.isAdministrator());
                }
            } catch (CJException e) {
                return generateError(((CoreAssociation)assoc).getNode().getSession().getUserSession(), value, e);
            }
        }

        return ValidationDetails.VALID;
    }

    ValidationDetails generateError(UserSession us, String value, CJException e) {
        List<JscriptMsg> failureActions = new ArrayList<JscriptMsg>();
        // The policy is shown first, then the specific message built from the error number and the
        // value.
        failureActions.add(new JscriptSimple("window.showPwdPolicy();"));

        String message = new ValidationDetails(e.getErrorNumber(), new String[] {value}).createFailureMessage(us);
        failureActions.add(new JscriptSimple("window.showInvalidPasswordMessage('"+ CJIO.js(message) +"');"));

        return new ValidationDetails(failureActions);
    }
    
    public boolean canWrite(boolean canWriteFlag) {
        return canWriteFlag;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    /**
     * Validates the input string according to the password policy
     *
     * @param assoc - The Association
     * @param value - the value to validate
     * @return a Details object
     */
    public ValidationDetails validate(Association assoc, String value) {
        // A result from setValue wins and the value argument is ignored. Without one, the value is
        // checked against the policy.
        if (result != null) {
            return result;
        }

        return validatePassword(assoc, value);
    }
}
