/*
 * Implements a hidden command that turns a support flag on or off for the current user's session
 * only; a logged-in shell user is required. Enabling follows the same challenge/response flow as
 * developer mode, using a CoreOTP.DatabaseHelper built with "susupport" and closed in a finally
 * block. Unlike developer mode, the timeout lives on the UserSession: it is scheduled after a
 * successful enable and unscheduled on off. All four helper methods delegate to getUser(), which
 * commandMain checks for null before calling any of them.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.CoreOTP;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.security.NoSuchAlgorithmException;

/**
 * This process toggles support flag for the session
 * in the product.
 */
public class Susupport extends CoreCommandBase
{
    public static final CoreProcInfo info;

    static
    {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description = "Allows a user to login to the system and enable/disable support privileges for the current user/browser session.";
        info.usage = "susupport [on | off | response <code>]";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public boolean isSupport()
    {
        return getUser().getIsSupportEnabledFlag();
    }

    public void setSupport(boolean flag) throws CJInvalidSessionException
    {
        getUser().setIsSupportEnabledFlag(flag);
    }

    public void scheduleTimeout()
    {
        getUser().scheduleSupportTimeout();
    }

    public void unscheduleTimeout()
    {
        getUser().unscheduleSupportTimeout();
    }


    public int commandMain()
    {
        if(!CoreDatabaseServer.isDatabaseAvailable())
        {
            stdout.println("Susupport can only be run when a database is open");
            return 2;
        }

        // Every helper below dereferences getUser(), so this check must come before the first
        // isSupport call.
        if(getUser() == null)
        {
            stdout.println("Susupport can only be run when logged into the shell");
            return 2;
        }

        String arg = nextStringArg("");

        // The state is read once, before the argument is examined, and both the off and the
        // already-set branches use it.
        boolean currentState = isSupport();

        try
        {
            if(arg.equals("off"))
            {
                if(!currentState)
                {
                    stdout.println("License not set to susupport.  Nothing to do.");
                    return 0;
                }

                setSupport(false);
                stdout.println("Susupport is unset");
                unscheduleTimeout();

                return 0;
            }

            // "global" is refused with 127, the same code as a wrong response, but only after
            // "off" has been checked.
            if(arg.equals("global"))
            {
                stdout.println("Susupport does not have a global setting. Susupport access denied.");
                return 127;
            }

            if(currentState)
            {
                stdout.println("License already set to susupport. Command ignored.");
                return 0;
            }

            CoreOTP.DatabaseHelper dbHelper = null;
            try
            {
                dbHelper = new CoreOTP.DatabaseHelper("susupport");

                // The "(eof)" starting value is overwritten on both branches; a response equal to
                // it enables nothing and returns 0.
                String response = "(eof)";
                if(arg.equals("response"))
                    response = nextStringArg("");
                else
                {
                    stdout.print("Enter passphrase for challenge key " + dbHelper.getChallenge() + ": ");
                    response = stdin.readLine();
                }

                if(!response.equals("(eof)"))
                {
                    if(!dbHelper.validateResponse(response))
                    {
                        stdout.println("Invalid response entered. Susupport access denied.");
                        return 127;
                    }
                    else
                    {
                        stdout.println("Product license set to susupport.  Don't forget to issue \"susupport off\" when done.");
                        // The flag is set before the timeout is scheduled; the off branch clears
                        // the flag and then unschedules.
                        setSupport(true);
                        scheduleTimeout();
                    }
                }

                return 0;
            }
            catch(CoreDatabaseException e)
            {
                // This catch does not return, so after the finally closes the helper, the method
                // ends at the final return 2.
                e.printStackTrace(stdout);
            }
            catch(NoSuchAlgorithmException e)
            {
                e.printStackTrace(stdout);
                return 2;
            }
            finally
            {
                if(dbHelper != null)
                    dbHelper.close();
            }
        }
        catch (CJInvalidSessionException e)
        {
            e.printStackTrace(stdout);
        }
        return 2;
    }
}
