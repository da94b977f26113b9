package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is a basic validator that uses the standard core security model.
 */
public class BasicCoreOperatorProvider
{
    /**
     * Checks run in order: lockout, operator lookup, password, then password policy. Any step that
     * fails stops the rest.
     */
    @NotNull
    public WebOperator validate(@NotNull String username, @NotNull char[] password, @Nullable String remoteAddress) throws ValidationException
    {
        try
        {
            // Checked before the lookup, so a locked-out name is refused whatever password is
            // given.
            Operator.assertNotLockedOut(username);
            Operator operator = Operator.getOperator(username);
            operator.validatePassword(password, remoteAddress);
            // Reached only once the password has matched.
            operator.validatePasswordAgainstPolicy(password);
            return WebOperatorFactory.createFromCoreOperator(operator);
        }
        catch (CoreNotFoundException e)
        {
            // An unknown username is reported exactly like a wrong password.
            throw new InvalidCredentialsException();
        }
        catch (PasswordPolicyException.LockedOut ex)
        {
            // The limit, start time and duration are passed on so the caller can report when the
            // lockout ends.
            throw new ExcessiveAttemptsException(ex.getAttemptLimit(),ex.getLockoutStartTime(), ex.getLockoutDuration());
        }
        catch (CJException e)
        {
            // error 1017 signals an authentication failure
            if (e.getErrorNumber()==1017)
                throw new InvalidCredentialsException();
            else
                throw new ValidationException(e);
        }
    }

    /**
     * A web operator provider built on the basic validator whose web callbacks do nothing.
     */
    public static class WebProvider extends BasicCoreOperatorProvider implements WebOperatorProvider
    {
        /**
         * Performs no login.
         * @param req The HTTP request object.
         * @param resp The HTTP response object.
         * @return always null.
         */
        @Nullable
        public WebOperator login(@NotNull HttpServletRequest req, @NotNull HttpServletResponse resp) throws ValidationException, IOException, ServletException
        {
            return null;
        }

        /**
         * Does nothing.
         * @param e The validation exception.
         * @param req The HTTP request object.
         * @param resp The HTTP response object.
         */
        public void loginError(@NotNull ValidationException e, @NotNull HttpServletRequest req, @NotNull HttpServletResponse resp) throws IOException, ServletException
        {
        }

        /**
         * Does nothing.
         * @param webOperator The current validated web operator.
         * @param req The HTTP request object.
         * @param resp The HTTP response object.
         */
        public void logout(@NotNull WebOperator webOperator, @NotNull HttpServletRequest req, @NotNull HttpServletResponse resp) throws IOException, ServletException
        {
        }
    }

}
