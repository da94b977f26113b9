package com.callazo.green.web.cjx;

/**
 * The work before or after a data source's changes failed.
 */
public class AbstractDatasourcePrePostHandlerException extends AbstractDataSourceException {

    public AbstractDatasourcePrePostHandlerException(String message) {
        super(message);
    }

    public AbstractDatasourcePrePostHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
