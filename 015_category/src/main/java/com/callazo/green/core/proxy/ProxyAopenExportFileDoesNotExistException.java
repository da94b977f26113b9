package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;

/**
 * The clipping file to import does not exist.
 */
public class ProxyAopenExportFileDoesNotExistException extends CJException {
    public ProxyAopenExportFileDoesNotExistException(String message) {
        super(message);
    }
}
