package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;

/**
 * The system can't be exported for a merge: a site has no valid site number.
 */
public class ProxyAopenMergerBadSiteException extends CJException {
    public ProxyAopenMergerBadSiteException(String message) {
        super(message);
    }
}
