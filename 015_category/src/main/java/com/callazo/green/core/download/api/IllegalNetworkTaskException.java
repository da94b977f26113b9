package com.callazo.green.core.download.api;

import com.callazo.green.common.CJException;

/**
 * A network task cannot be made for the node (it has no device, or a task of it runs).
 */
public class IllegalNetworkTaskException extends CJException {
    public IllegalNetworkTaskException(String message) {
        super(message);
    }
}
