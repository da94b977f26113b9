/*
 * Checks a password typed by the operator who is logged into the edited node's session against
 * that operator's stored password, and stores nothing: getValue always returns an empty string and
 * setValue does nothing. validate looks up the operator, then validatePassword checks lockout and
 * the password. Any CJException is turned by generateError into browser script actions keyed on
 * its error number.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsg;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.List;

public class PasswordValidationValueBinder
    extends ValueBinder {

    private int errorNumber;

    public String getValue(Association assoc) {
        return "";
    }

    public void setValue(Association assoc, String value) {
    }

    @Override
    public ValidationDetails validate(Association assoc, String value) {
        errorNumber = -1;
        CoreAssociation realAssoc = (CoreAssociation)assoc;
        Operator operator = realAssoc.getNode().getSession().getOperator();

        // The login name comes from the session's operator, not from the edited node, so only the
        // current operator's own password is checked.
        return validatePassword(operator.getLoginName(), value, realAssoc.getNode().getSession().getUserSession());
    }

    /**
     * Check the password entered against the stored password of the operator
     *
     * @param loginName - The login name of the operator
     * @param password - This is the password the operator entered
     * @param us - the user session used to build the failure message
     * @return - ValidationDetails.VALID if valid, otherwise the failure actions
     */
    private  ValidationDetails validatePassword(String loginName, String password, UserSession us) {
        try {
            // If this throws, control jumps to the catch and the password is never compared.
            Operator.assertNotLockedOut(loginName);
            Operator.getOperator(loginName).validatePassword(password.toCharArray(), null);
        } catch (CJException e) {
            return generateError(password, us, e);
        }

        return ValidationDetails.VALID;
    }

    ValidationDetails generateError(String password, UserSession us, CJException e) {
        List<JscriptMsg> failureActions = new ArrayList<JscriptMsg>();
        // For 1021 the browser logs out with 'locked_out', and for 1017 it shows the plain
        // invalid-password prompt. Any other number builds a message from the session, with the
        // typed password as its argument.
        if (e.getErrorNumber() == 1021) {
            failureActions.add(  new JscriptSimple("frameManager.performLogout('locked_out');"));
        }
        else if (e.getErrorNumber()== 1017) {
            failureActions.add(  new JscriptSimple("window.showInvalidPassword();"));
        }
        else {
            String message = new ValidationDetails(e.getErrorNumber(), new String[] {password}).createFailureMessage(us);
            // CJIO.js escapes the message before it goes inside the single-quoted script string.
            failureActions.add(  new JscriptSimple("window.showInvalidPasswordMessage('"+ CJIO.js(message) +"');"));
        }

        return new ValidationDetails(failureActions);

    }

    public int getErrorNumber() {
        return errorNumber;
    }

}
