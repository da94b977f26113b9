package com.callazo.green.web.portable.setvalue;

import com.callazo.green.common.CJException;

/**
 * Exception that is thrown if you attempt to create a ListBean with an empty list.
 */
public class EmptyListException extends CJException {
    /**
     * Thrown by ListBean.setFormatter. Handlers catch it and do not store the bean.
     */
    public EmptyListException() {
        super("Do not use ListBean on an empty list");
    }
}
