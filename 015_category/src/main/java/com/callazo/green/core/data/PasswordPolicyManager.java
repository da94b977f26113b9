package com.callazo.green.core.data;

import com.callazo.green.core.database.CoreDatabaseServer;

/**
 * The password policy of the core, kept in the node store below {@value #POLICY_PATH}:
 * enabled (true/false, default false), min_length (default 8), lockout_attempts (failed logins
 * before a lockout, default 5; 0 for none) and lockout_minutes (default 15). With the policy
 * disabled any password is accepted and nobody is locked out.
 */
public class PasswordPolicyManager {
    public static final String POLICY_PATH = "/trees/config/system/password_policy";

    private static final PasswordPolicyManager instance = new PasswordPolicyManager();

    private PasswordPolicyManager() {
    }

    public static PasswordPolicyManager getInstance() {
        return instance;
    }

    public boolean isPasswordPolicyEnabled() {
        return "true".equalsIgnoreCase(getSetting("enabled"));
    }

    public int getMinimumLength() {
        return getIntSetting("min_length", 8);
    }

    /** Failed logins in a row that lock an operator out; 0 when the policy locks nobody out. */
    public int getLockoutAttemptLimit() {
        return isPasswordPolicyEnabled() ? getIntSetting("lockout_attempts", 5) : 0;
    }

    /** How long a lockout lasts, in milliseconds. */
    public long getLockoutDuration() {
        return getIntSetting("lockout_minutes", 15) * 60_000L;
    }

    /**
     * Checks a password of the operator against the policy (nothing when it is disabled).
     * @throws PasswordPolicyException 1023 when the password is the login name, 1018 when it is
     *                                 shorter than the minimum length
     */
    public void checkPassword(String loginName, char[] password) throws PasswordPolicyException {
        if (!isPasswordPolicyEnabled())
            return;
        if (loginName != null && new String(password).equalsIgnoreCase(loginName))
            throw new PasswordPolicyException(PasswordPolicyException.MATCHES_LOGIN, "The password matches the login name");
        if (password.length < getMinimumLength())
            throw new PasswordPolicyException(PasswordPolicyException.DOES_NOT_MEET_POLICY,
                    "The password is shorter than " + getMinimumLength() + " characters");
    }

    /**
     * Checks a new password of the operator of the node against the policy (see checkPassword);
     * an operator whose "operator_exempt" child is true is exempt from it.
     * @param byAdministrator whether an administrator sets the password; the policy holds for
     *                        administrators too
     * @throws PasswordPolicyException when the password breaks the policy
     */
    public void validatePassword(CoreNode operatorNode, String loginName, String password, boolean byAdministrator) throws PasswordPolicyException {
        if (operatorNode != null && operatorNode.hasChild("operator_exempt")
                && operatorNode.getExpectedChild("operator_exempt").getValueString().trim().equalsIgnoreCase("true"))
            return;
        checkPassword(loginName, password == null ? new char[0] : password.toCharArray());
    }

    private static String getSetting(String name) {
        return CoreDatabaseServer.isDatabaseAvailable() ? CoreDatabaseServer.getNodeValue(POLICY_PATH + "/" + name) : null;
    }

    private static int getIntSetting(String name, int defaultValue) {
        String value = getSetting(name);
        if (value == null || value.trim().isEmpty())
            return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
