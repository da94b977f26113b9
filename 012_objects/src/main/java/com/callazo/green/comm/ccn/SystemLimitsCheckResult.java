package com.callazo.green.comm.ccn;

/**
 * How a system stands against its limits: the number of devices counted against the system's
 * device limit.
 */
public class SystemLimitsCheckResult {
    /** One count against its limit; a limit of -1 means no limit. */
    public static class LimitCheck {
        private final int count;
        private final int limit;

        public LimitCheck(int count, int limit) {
            this.count = count;
            this.limit = limit;
        }

        public int getCount() {
            return count;
        }

        public int getLimit() {
            return limit;
        }

        /** Whether nothing more may be added: the count is at or above the limit. */
        public boolean isLimitReached() {
            return limit != -1 && count >= limit;
        }
    }

    private final LimitCheck systemLimitCheck;

    public SystemLimitsCheckResult(LimitCheck systemLimitCheck) {
        this.systemLimitCheck = systemLimitCheck;
    }

    /** The system's devices against the system's device limit. */
    public LimitCheck getSystemLimitCheck() {
        return systemLimitCheck;
    }
}
