package com.taltevex.clientmanager;

/**
 * Thrown by a window's or page's save() when its data could not be stored; the user has usually
 * been told why already, and the caller keeps the window open.
 */
public class SaveFailedException extends Exception
{
    public SaveFailedException(String message)
    {
        super(message);
    }

    public SaveFailedException(Throwable cause)
    {
        super(cause);
    }

    public SaveFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
