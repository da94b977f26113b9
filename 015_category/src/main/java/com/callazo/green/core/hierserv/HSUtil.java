package com.callazo.green.core.hierserv;

import com.callazo.green.common.policy.PolicyUtils;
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

    /** The attribute of a hierarchical server node (node types 66 to 68) that holds the server's address. */
    static final com.callazo.green.core.data.NodeAttribute SERVER_ADDRESS = com.callazo.green.core.data.NodeAttribute.lookup("serveraddress");

    /**
     * The root of the whole geographic tree, above the system location a hierarchy may give this
     * server.
     */
    public static com.callazo.green.core.data.CoreNode getRealRoot(CoreDataSession session) {
        return session.getExpectedNode("/trees/geographic");
    }

    /** Whether the server is in a hierarchy: a hierarchical server password is set. */
    public static boolean isEnabled(CoreDataSession session) {
        return getPassword(session) != null;
    }

    /**
     * The address (host name or IP address) of the server a hierarchical server node stands for.
     * @throws com.callazo.green.common.CJException when the node names none
     */
    public static String getServerIP(com.callazo.green.core.data.CoreNode hsNode) throws com.callazo.green.common.CJException {
        String address = hsNode.getAttribute(SERVER_ADDRESS, "").trim();
        if (address.isEmpty())
            throw new com.callazo.green.common.CJException("No server address at " + hsNode.getPath());
        return address;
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

    /**
     * Whether a password another server sent, encrypted under the system key, is this server's
     * hierarchical server password (false when it sent none or none is set).
     */
    public static boolean isServerPassword(CoreDataSession session, String encrypted) {
        String sent = PolicyUtils.AESdecrypt(encrypted, PolicyUtils.KeyType.SYSTEM);
        return sent != null && sent.equals(getPassword(session));
    }
}
