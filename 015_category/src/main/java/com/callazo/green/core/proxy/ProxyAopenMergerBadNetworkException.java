package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;

/**
 * The system can't be exported for a merge: a network has no valid network number.
 */
public class ProxyAopenMergerBadNetworkException extends CJException {
    public ProxyAopenMergerBadNetworkException(String message) {
        super(message);
    }
}
