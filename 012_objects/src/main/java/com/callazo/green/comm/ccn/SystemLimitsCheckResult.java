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
    private final LimitCheck deviceLimitCheck;
    private final LimitCheck equipmentLimitCheck;

    /** Only the system's device limit is checked; the integrator's limits are none. */
    public SystemLimitsCheckResult(LimitCheck systemLimitCheck) {
        this(systemLimitCheck, new LimitCheck(0, -1), new LimitCheck(0, -1));
    }

    /**
     * @param deviceLimitCheck    the devices behind an integrator against its device limit
     * @param equipmentLimitCheck the equipment behind an integrator against its equipment limit
     */
    public SystemLimitsCheckResult(LimitCheck systemLimitCheck, LimitCheck deviceLimitCheck, LimitCheck equipmentLimitCheck) {
        this.systemLimitCheck = systemLimitCheck;
        this.deviceLimitCheck = deviceLimitCheck;
        this.equipmentLimitCheck = equipmentLimitCheck;
    }

    /** The devices behind the integrator against its device limit. */
    public LimitCheck getDeviceLimitCheck() {
        return deviceLimitCheck;
    }

    /** The equipment behind the integrator against its equipment limit. */
    public LimitCheck getEquipmentLimitCheck() {
        return equipmentLimitCheck;
    }

    /** The system's devices against the system's device limit. */
    public LimitCheck getSystemLimitCheck() {
        return systemLimitCheck;
    }
}
