/*
 * Checked error raised when a client profile's handler type has no matching markup directory.
 */
package com.callazo.green.web.portable;

import com.callazo.green.common.CJException;

public class UnsupportedUIException extends CJException
{
    public UnsupportedUIException(String message)
    {
        super(message);
    }
}
