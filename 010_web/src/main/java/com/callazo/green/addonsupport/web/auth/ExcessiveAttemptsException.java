package com.callazo.green.addonsupport.web.auth;

import java.util.Date;

/**
 * Too many failed logins: the operator is locked out until the lockout time has passed.
 */
public class ExcessiveAttemptsException extends ValidationException {
    private final int attemptLimit;
    private final long lockoutStartTime;
    private final long lockoutDuration;

    /**
     * @param attemptLimit the failed logins that lead to a lockout
     * @param lockoutStartTime when the lockout began, in milliseconds since 1970
     * @param lockoutDuration how long it lasts, in milliseconds
     */
    public ExcessiveAttemptsException(int attemptLimit, long lockoutStartTime, long lockoutDuration) {
        super("Locked out after " + attemptLimit + " failed logins until " + new Date(lockoutStartTime + lockoutDuration));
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

    /** When the lockout ends, in milliseconds since 1970. */
    public long getLockoutEndTime() {
        return lockoutStartTime + lockoutDuration;
    }
}
