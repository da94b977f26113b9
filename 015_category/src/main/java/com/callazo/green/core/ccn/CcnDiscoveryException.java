package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;

/**
 * Finding or building CCN devices failed. MSG names what failed; its number is the error number
 * of the text shown (MessageLanguageResource "e" + number). The address is the device's, when the
 * failure concerns one.
 */
public class CcnDiscoveryException extends CJException {
    /** What failed. */
    public enum MSG {
        FAILED_EQ_BUILDER_START_UP(3056),
        EQUIPMENT_BUILDER_FAILED_TO_GENERATE_EQUIPMENT(3057),
        /** The CCN connection has no client service to carry requests. */
        NO_SERVICE_FOR_CCN_CONNECTION(3058);

        private final int errorNumber;

        MSG(int errorNumber) {
            this.errorNumber = errorNumber;
        }

        public int getErrorNumber() {
            return errorNumber;
        }
    }

    private final String address;

    public CcnDiscoveryException(MSG msg) {
        this(msg, null);
    }

    public CcnDiscoveryException(MSG msg, Throwable cause) {
        super(msg.getErrorNumber(), msg.name() + (cause == null ? "" : ": " + cause.getMessage()));
        if (cause != null)
            initCause(cause);
        this.address = null;
    }

    /** The address of the device the failure concerns; null when none. */
    public String getAddress() {
        return address;
    }
}
