/*
 * Implements a hidden shell command that turns developer mode on or off, either for the logged-in
 * user's session or for the whole product. Turning it on needs a one-time challenge/response
 * checked through a CoreOTP.DatabaseHelper, which is always closed in a finally block; turning it
 * off needs no response. The global flag is read and written through CJProduct, and the session
 * flag through the UserSession from getUser. A successful enable schedules one shared static timed
 * event eight hours out. An off command that gets past its two early returns unschedules that
 * event.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.CoreOTP;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.security.NoSuchAlgorithmException;

/**
 * This process toggles developer flag for the session or globally
 * in the product.
 */
public class Sudev extends CoreCommandBase
{
    public static final CoreProcInfo info;

    static
    {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description = "Allows a user to login to the system and enable/disable developer priviliges - locally for the current user/browser session or globally for the entire system.";
        info.usage = "sudev [global] [on | off | response <code>]";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * When global is false this dereferences getUser(), so callers must already know a user is
     * logged in.
     */
    public boolean isDeveloper(boolean global)
    {
        if(global)
            return CJProduct.isDeveloper();
        else
            return getUser().getIsDeveloperEnabledFlag();
    }

    public void setDeveloper(boolean global, boolean enable) throws CJInvalidSessionException
    {
        if(global)
            CJProduct.setDeveloper(enable);
        else
            getUser().setIsDeveloper(enable);
    }

    /**
     * Returns 0 for success or a no-op, 127 for a wrong response, and 2 when there is no database
     * or an exception is caught. For example, "sudev global on" consumes "global", sets global,
     * reads "on" as arg, and then falls through to the prompt.
     */
    public int commandMain()
    {
        if(!CoreDatabaseServer.isDatabaseAvailable())
        {
            stdout.println("Sudev can only be run when a database is open");
            return 2;
        }

        String arg = nextStringArg("");
        boolean global = false;
        if(arg.equals("global"))
        {
            global = true;
            arg = nextStringArg(""); 
        }
        else
        {
            // Without a logged-in user there is no session flag to change, so even a plain "sudev
            // on" or "sudev off" acts globally.
            if(getUser() == null)
                global = true;
        }
            

        try
        {
            if(arg.equals("off"))
            {
                // The null check keeps isDeveloper(false) from dereferencing a missing user.
                boolean sessionDevSet = getUser() != null && isDeveloper(false);
                boolean globalDevSet = isDeveloper(true);

                if(!sessionDevSet && !globalDevSet)
                {
                    stdout.println("License not set to developer.  Nothing to do.");
                    return 0;
                }

                // A genuine developer license cannot be switched off here, so neither flag is
                // touched.
                if(CJProduct.isDeveloperIgnoreOverride())
                {
                    stdout.println("Product license is a real developer license, cannot turn it off.");
                    return 0;
                }

                String msg = "";
                // The session flag is cleared whether or not "global" was given; the global flag
                // is cleared only with "global", otherwise the message reports it still set.
                if(sessionDevSet)
                {
                    setDeveloper(false, false);
                    msg += "User session developer license unset. ";
                }
                if(globalDevSet && global)
                {
                    setDeveloper(global, false);
                    msg += "Global product developer license unset. ";
                }
                else if(globalDevSet)
                    msg += "Developer license still set for global. ";

                timeoutDeveloperEvent.unschedule();
                stdout.println(msg);
                return 0;


            }

            // In global mode both calls read the same flag. In session mode an already global
            // developer makes a session enable pointless, so both cases are refused.
            if(isDeveloper(true) || isDeveloper(global))
            {
                stdout.println("License already set to developer. Command ignored.");
                return 0;
            }

            CoreOTP.DatabaseHelper dbHelper = null;
            try
            {
                dbHelper = new CoreOTP.DatabaseHelper();

                String response;
                // "response <code>" takes the code from the command line and skips the prompt; any
                // other argument, including "on" or none, prints the challenge and reads a line.
                if(arg.equals("response"))
                    response = nextStringArg("");
                else
                {
                    stdout.print("Enter passphrase for challenge key " + dbHelper.getChallenge() + ": ");
                    response = stdin.readLine();
                }

                // A response equal to "(eof)" enables nothing and still returns 0.
                if(!response.equals("(eof)"))
                {
                    if(!dbHelper.validateResponse(response))
                    {
                        stdout.println("Invalid response entered. Developer access denied.");
                        return 127;
                    }
                    else
                    {
                        if(global)
                        {
                            stdout.println("Product license set to developer.  Don't forget to issue \"sudev global off\" when done.");
                        }
                        else
                        {
                            stdout.println("User session license set to developer.  Don't forget to issue \"sudev off\" when done.");
                        }
                        // The timer is scheduled for 8 * 60 * 60 = 28800 seconds after the flag is
                        // set.
                        setDeveloper(global, true);
                        timeoutDeveloperEvent.schedule(8 * 60 * 60);      // 8 hours, in seconds
                    }
                }

                return 0;
            }
            catch(CoreDatabaseException e)
            {
                // Unlike the other two catches, this one does not return; control leaves the inner
                // try, the finally closes the helper, and the method ends at the final return 2.
                e.printStackTrace(stdout);
            }
            catch(NoSuchAlgorithmException e)
            {
                e.printStackTrace(stdout);
                return 2;
            }
            finally
            {
                // dbHelper stays null when its constructor threw, so only a helper that was
                // created is closed.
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

    /**
     * A single static instance is shared by every Sudev invocation, so an off in one session
     * unschedules the timeout set by another. When it fires it clears only the global product flag
     * through CJProduct.
     */
    private static final TimedEvent timeoutDeveloperEvent = new TimedEvent()
    {
        public void run()
        {
            CJProduct.setDeveloper(false);
        }

        public String getName()
        {
            return "Expire Developer Mode";
        }
    };
}
