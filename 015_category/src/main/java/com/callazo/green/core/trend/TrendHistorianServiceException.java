package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;

/**
 * The trend historian could not store the trends of a trend log; the cause says why.
 */
public class TrendHistorianServiceException extends CJException {
    public TrendHistorianServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
