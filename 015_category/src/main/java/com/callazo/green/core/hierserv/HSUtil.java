package com.callazo.green.core.hierserv;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreIntegrityException;

/**
 * Settings of the hierarchical server (the link between servers of one installation).
 */
public class HSUtil {
    /** Node holding the password other servers log in with as the root operator. */
    public static final String PASSWORD_NODE = "/trees/config/system/hierserv/password";

    private HSUtil() {
    }

    /**
     * @return the hierarchical server password, or null when none is set (then no root login can
     * succeed)
     */
    public static String getPassword(CoreDataSession session) {
        try {
            String password = session.getExpectedNode(PASSWORD_NODE).getValueString();
            return password.isEmpty() ? null : password;
        } catch (CoreIntegrityException e) {
            return null;
        }
    }
}
