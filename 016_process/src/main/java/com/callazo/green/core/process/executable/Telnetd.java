/*
 * Runs a process that listens on a TCP port and spawns a "loginprompt" child for each accepted
 * connection, with the socket as the child's terminal and streams. The running daemon is kept in
 * the static telnetd field. createTelnetd starts it through init.exec, stopTelnetd closes its
 * listener and waits for it, and main either refuses a second daemon or performs a restart.
 * startDaemon retries binding every 15 seconds until it binds or a stop is requested. Its finally
 * block clears both serverSocket and the static record, so later checks see the daemon as gone.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreProcessCreationException;
import com.callazo.green.core.process.CoreProcessNotFoundException;
import com.callazo.green.core.process.CoreSignal;
import com.callazo.green.core.process.CoreSignalHandler;
import com.callazo.green.core.process.CoreTelnetTty;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Telnetd extends CoreProcess
{
    private static final CJTrace trace = new CJTrace(Telnetd.class);
    public static final CoreProcInfo info;

    static
    {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description = "Listens for telnet connections to the Core.";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Non-null only while bound; the restart check in main and stopTelnetd both treat null as not
     * listening.
     */
    private ServerSocket serverSocket;
    /** Set by stopTelnetd: a listener not yet bound gives up instead of opening its port. */
    private volatile boolean stopRequested;

    private static Telnetd telnetd = null;

    public static void createTelnetd()
    {
        // While a daemon is recorded, further calls do nothing, so at most one is started this
        // way.
        if(telnetd != null)
            return;

        try
        {
            //Init runs main() in a new process, which listens on the telnet port.
            telnetd = (Telnetd)init.exec(Telnetd.class.getName(), null, null);
        }
        catch(CoreProcessNotFoundException e)
        {
            trace.error("telnetd CoreProcessNotFoundException " + e);
        }
        catch(CoreProcessCreationException e)
        {
            trace.error("telnetd CoreProcessCreationException" + e);
        }
        catch(InterruptedException e)
        {
            trace.error("telnetd InterruptedException " + e);
        }

        // Each exception path leaves telnetd null, so isTelnetAvailable reports false.
        if(telnetd == null)
            trace.error("telnetd failed to find telnetd process");
    }

    /**
     * Closes the listener started through createTelnetd (at the core's stop), so its port is
     * free again; sessions already logged in go on. Does nothing when no daemon is recorded.
     */
    public static void stopTelnetd()
    {
        // The record is cleared first, so isTelnetAvailable turns false at once and createTelnetd
        // may start a fresh daemon.
        Telnetd daemon = telnetd;
        telnetd = null;
        if(daemon == null)
            return;
        daemon.stopRequested = true;
        // A daemon still retrying its bind has no socket to close; the stopRequested flag makes
        // its loop give up instead.
        if(daemon.serverSocket != null)
            daemon.stopDaemon();
    }

    public static boolean isTelnetAvailable()
    {
        return telnetd != null;
    }

    public int main()
    {
        // A second invocation proceeds only when args[1] is "restart" and the recorded daemon is
        // bound; otherwise it prints a message and returns 2.
        if(telnetd != null && telnetd != this)
        {
            if(!(args.length > 1 && args[1].equals("restart")) || telnetd.serverSocket == null)
            {
                stdout.println("Telnet daemon already running.");
                return 2;
            }

            //we are restarting the daemon
            getStdin().close();
            getStdout().close();
            getStderr().close();
            // stopDaemon closes the old listener and joins its thread. After the 30-second pause,
            // createTelnetd starts a new daemon, and this invocation returns 0 without listening
            // itself.
            telnetd.stopDaemon();
            telnetd = null;

            //sleep some to allow things that are dying to die
            try{sleep(30 * 1000);}catch(InterruptedException ex){/*ignore*/}

            createTelnetd();
            return 0;
        }
        
        // signal 4: a child process exited
        setHandler(4, new CoreSignalHandler()
        {
            public int handle(CoreSignal signal)
            {
                if(trace.detail)
                    trace.info("telnetd got child exit signal - closing socket");
                // The signal parameter is the exited child, and closing its tty drops that telnet
                // connection.
                CoreProcess child = (CoreProcess) signal.getParameter();
                child.ctty.close();
                return 0;
            }
        });

        // 47808 is used only when the telnet.port property is absent.
        int telnetPort = Core.getIntProperty("telnet.port", 47808);
        startDaemon(telnetPort);
                
        return 0;
    }

    private void startDaemon(int telnetPort)
    {
        while(serverSocket == null && !stopRequested)
        {
            try
            {
                serverSocket = new ServerSocket(telnetPort);
                // Checked again after binding because stopTelnetd can set the flag between the
                // loop test and the bind; closing here frees the port.
                if(stopRequested)
                {
                    serverSocket.close();
                    serverSocket = null;
                }
            }
            catch(IOException e)
            {
                // A failed bind, such as a port already in use, is retried after 15000 ms; an
                // interrupt only shortens the wait.
                if(trace.general)
                    trace.error("Could not open socket on port " + telnetPort + ".  Will retry in 15 seconds.", e);
                try
                {
                    sleep(15000);
                }
                catch(InterruptedException ex)
                {
                    //ignore
                }
            }
        }
        // Reaching here with no socket means a stop was requested before any bind succeeded.
        if(serverSocket == null)
            return;
        if(trace.general)
            trace.info("telnetd is listening for connections on port " + telnetPort);

        try
        {
            while(true)
            {
                // accept blocks, and closing the socket from stopDaemon makes it throw an
                // IOException, which ends the loop and runs the finally.
                Socket socket = serverSocket.accept();
                if(trace.general)
                    trace.info("spawning a telnet process for " + socket.getInetAddress());
                try {
                    // The tty and all three streams are attached before start, so loginprompt
                    // talks over the socket from its first line; stderr shares the stdout writer.
                    CoreProcess child = exec("loginprompt", null, null, 1);
                    child.ctty = new CoreTelnetTty(socket);
                    child.stdin = child.ctty.getReader();
                    child.stdout = child.ctty.getWriter();
                    child.stderr = child.ctty.getWriter();
                    child.start();
                }
                catch(Exception e)
                {
                    if(trace.general)
                        trace.error("LoginPrompt spawn failed: ", e);
                    try
                    {
                        // On a failed spawn the connection is closed, so the client is not left
                        // waiting, and the loop goes on accepting.
                        socket.close();
                    }
                    catch(IOException ex)
                    {
                        //ignore
                    }
                }
            }
        }
        catch(IOException e)
        {
            if(trace.general)
                trace.error("error: ", e);
        }
        finally
        {
            // Cleared on every exit, so the restart check in main sees this daemon as no longer
            // listening, and a dead daemon is no longer recorded, so createTelnetd can start anew.
            serverSocket = null;
            if(telnetd == this)
                telnetd = null;
        }
    }

    /**
     * join waits for the daemon's own thread to leave startDaemon. Both callers in this class run
     * it from another process, either stopTelnetd or a restarting Telnetd.
     */
    private void stopDaemon()
    {
        try
        {
            serverSocket.close();
            try
            {
                join();
            }
            catch(InterruptedException ex)
            {
                //ignore
            }
        }
        catch(IOException e)
        {
            if(trace.general)
                trace.error("error: ", e);
        }
        finally
        {
            serverSocket = null;
        }
    }
}
