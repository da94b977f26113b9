package com.callazo.green.web.cjx;

import com.callazo.green.common.CJException;

/**
 * A data source of a page cannot give or take its data.
 */
public class AbstractDataSourceException extends CJException {

    public AbstractDataSourceException(String message) {
        super(message);
    }

    public AbstractDataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
