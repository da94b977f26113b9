/*
 * Signals a control that cannot be built, with a message and an optional cause; SAXHandlerBase
 * catches it and pushes an ignored placeholder instead.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.common.CJException;

/**
 * Thrown when a control is not supported.
 */
public class UnsupportedControlException extends CJException
{
    public UnsupportedControlException(String message, Exception cause)
    {
        super(message, cause);
    }

    public UnsupportedControlException(String message)
    {
        super(message);
    }
}
