/*
 * Builds a UserContext from a session by wrapping the session's core operator as a web operator;
 * the private constructor leaves only the static factory.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.web.auth.WebOperatorFactory;
import com.callazo.green.core.ui.UserSession;

/**
 * Makes the user contexts handed to add-ons.
 */
public class UserContextFactory {
    private UserContextFactory() {
    }

    public static UserContext create(UserSession session) {
        return new UserContext(WebOperatorFactory.createFromCoreOperator(session.getOperator()));
    }
}
