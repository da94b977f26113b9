package com.callazo.green.web.cjx.data;

import com.callazo.green.web.cjx.AbstractDataSourceException;

/**
 * A data source refuses a row change a page sent (add, update or delete of a row).
 */
public class AbstractDataSourceCallbackException extends AbstractDataSourceException {

    public AbstractDataSourceCallbackException(String message) {
        super(message);
    }

    public AbstractDataSourceCallbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
