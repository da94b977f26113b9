/*
 * Checked exception declared by the microblock setters, carrying a message and optionally the
 * underlying cause.
 */
package com.callazo.salamander.common.renderer;

public class LogicRendererException extends Exception{

    public LogicRendererException(String s)
    {
        super(s);
    }

    public LogicRendererException(String s, Throwable throwable)
    {
        super(s, throwable);
    }
}
