package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJDataValueException;

/**
 * A name is already used by another instance at the same place.
 */
public class CJDuplicateInstanceException extends CJDataValueException {
    public CJDuplicateInstanceException(String message) {
        super(message);
    }
}
