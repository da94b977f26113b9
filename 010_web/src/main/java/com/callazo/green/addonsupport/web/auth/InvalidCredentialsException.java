package com.callazo.green.addonsupport.web.auth;

/**
 * The login name or the password is wrong; which of the two is not told.
 */
public class InvalidCredentialsException extends ValidationException {
    public InvalidCredentialsException() {
        super("Invalid password or username");
    }
}
