package com.callazo.green.core.ui;

import com.callazo.green.common.CJException;

/**
 * A report cannot be installed, changed or removed. The message is the key of its text in the
 * user's language.
 */
public class ReportConfigurationException extends CJException {
    public ReportConfigurationException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
