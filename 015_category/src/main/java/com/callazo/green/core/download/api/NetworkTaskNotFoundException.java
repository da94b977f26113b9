package com.callazo.green.core.download.api;

import com.callazo.green.common.CJException;

/**
 * No network task works on the node asked about.
 */
public class NetworkTaskNotFoundException extends CJException {
    public NetworkTaskNotFoundException(String message) {
        super(message);
    }
}
