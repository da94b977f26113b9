package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.directaccess.OperatorInternal;

/**
 * Finds the core operator a web operator acts as.
 */
public class OperatorAuthenticator {
    private OperatorAuthenticator() {
    }

    /**
     * The core operator behind the web operator: its own when it stands for one, else the core
     * operator of the same login name.
     * @throws ValidationException when the core has no operator of that name
     */
    public static Operator convertOperator(WebOperator operator) throws ValidationException {
        if (operator instanceof OperatorInternal)
            return ((OperatorInternal) operator).getCoreOperator();
        try {
            return Operator.getOperator(operator.getLoginName());
        } catch (CJException e) {
            throw new ValidationException(e);
        }
    }
}
