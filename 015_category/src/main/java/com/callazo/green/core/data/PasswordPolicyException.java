package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * A password or login is refused by the password policy. The error number tells why: 1018 the
 * password does not meet the policy, 1021 the operator is locked out, 1023 the password matches
 * the login name.
 */
public class PasswordPolicyException extends CJException {
    public static final int DOES_NOT_MEET_POLICY = 1018;
    public static final int LOCKED_OUT = 1021;
    public static final int MATCHES_LOGIN = 1023;

    public PasswordPolicyException(int errorNumber, String message) {
        super(errorNumber, message);
    }

    /**
     * Too many failed logins: the operator is locked out for a while.
     */
    public static class LockedOut extends PasswordPolicyException {
        private final int attemptLimit;
        private final long lockoutStartTime;
        private final long lockoutDuration;

        /**
         * @param lockoutStartTime when the lockout began, in milliseconds since 1970
         * @param lockoutDuration how long it lasts, in milliseconds
         */
        public LockedOut(int attemptLimit, long lockoutStartTime, long lockoutDuration) {
            super(LOCKED_OUT, "Locked out after " + attemptLimit + " failed logins");
            this.attemptLimit = attemptLimit;
            this.lockoutStartTime = lockoutStartTime;
            this.lockoutDuration = lockoutDuration;
        }

        public int getAttemptLimit() {
            return attemptLimit;
        }

        public long getLockoutStartTime() {
            return lockoutStartTime;
        }

        public long getLockoutDuration() {
            return lockoutDuration;
        }
    }
}
