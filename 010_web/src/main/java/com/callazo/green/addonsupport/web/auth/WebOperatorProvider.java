package com.callazo.green.addonsupport.web.auth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Authenticates the operators of the web server. The server has a default provider; an add-on
 * can bring another (named by the web-operator-provider element of its descriptor), which
 * AuthenticationManager activates.
 */
public interface WebOperatorProvider {
    /**
     * Logs in the operator of a request, for example from the parameters of a login form.
     * @return the operator, or null when the provider has answered the request itself (for
     * example with a login page)
     * @throws ValidationException when the operator is refused
     */
    @Nullable
    WebOperator login(@NotNull HttpServletRequest req, @NotNull HttpServletResponse resp) throws ValidationException, IOException, ServletException;

    /** Answers a request whose login failed. */
    void loginError(@NotNull ValidationException e, @NotNull HttpServletRequest req, @NotNull HttpServletResponse resp) throws IOException, ServletException;

    /** Called when the operator logs out. */
    void logout(@NotNull WebOperator webOperator, @NotNull HttpServletRequest req, @NotNull HttpServletResponse resp) throws IOException, ServletException;

    /**
     * Validates a login name and password.
     * @param remoteAddress where the login comes from, may be null
     * @throws InvalidCredentialsException when they do not match
     * @throws ExcessiveAttemptsException when the operator is locked out
     * @throws ValidationException when the operator is refused for another reason
     */
    @NotNull
    WebOperator validate(@NotNull String username, @NotNull char[] password, @Nullable String remoteAddress) throws ValidationException;
}
