/*
 * Writes timestamped error reports to exception.log in the user data directory and can also echo
 * them to standard output. Every logException overload funnels into the String version, which
 * appends to the file. formatThrowable builds the text for a Throwable, including its whole cause
 * chain. The log is deleted when the class first loads, so it holds only entries from the current
 * run.
 */
package com.taltevex.clientmanager;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

public class CMLogger
{
    /** Set to true to print debugging messages */
    static public boolean printDebugMessages = false;

    /** The location of the Client Manager exception log */
    static private File _exceptionLog =
        new File(FileUtils.getUserDataDir(), "exception.log");
    static public File getExceptionLog() { return _exceptionLog; }

    
    /**
     * Runs once on class load, before any write, so entries from earlier runs are discarded.
     */
    static
    {
        _exceptionLog.delete();
    }
    
    static public void logDebug(String msg)
    {
        if(printDebugMessages) System.out.println(msg);
    }

    /**
     * The exception is thrown and caught only to capture the current call stack; after logging it
     * the method returns true.
     */
    static public boolean logStackTrace(final String context)
    {
        try
        {
            throw new Exception("Stack Checkpoint: " + context);
        }
        catch(Exception e)
        {
            logException(e);
            return true;
        }
    }
    
    static public void logException(String context, Throwable e)
    {
        logException(formatThrowable(context, e));
    }
    static public void logException(Throwable e)
    {
        logException(formatThrowable("", e));
    }
    static public void logException(String s)
    {
        try
        {
            String msg = new Date().toString() + ": " + s + "\n";
            
            // A failure here or while writing goes to the catch below, which prints the message to
            // standard output so it is not lost.
            if(!_exceptionLog.exists()) { _exceptionLog.createNewFile(); }
            FileWriter fw = new FileWriter(_exceptionLog, true);
            try { fw.write(msg); }
            finally { fw.close(); }
            
            logDebug(msg);
        }
        catch(Throwable ex)
        {
            System.out.println("****************************");
            System.out.println("ERROR writing exception log:");
            ex.printStackTrace();
            System.out.println("");
            System.out.println("The original error message was:");
            System.out.println(s);
            System.out.println("****************************");
        }
    }
    
    static public String formatThrowable(String context, Throwable t)
    {
        String ret = "\nEXCEPTION\n";
        ret += "context: " + context + "\n";
        // Walks the cause chain: each Throwable adds its class, message and stack frames, and a
        // "cause:" line separates one from the next.
        while(t != null)
        {
            StackTraceElement[] frames = t.getStackTrace();
            
            ret += "exception: " + t.getClass().getName() + "\n";
            ret += "message:   " + t.getMessage() + "\n";
            for(int f = 0; f < frames.length; ++f)
            {
                ret += "    " + frames[f].getClassName() + ":" +
                    frames[f].getMethodName() + " (" +
                    frames[f].getFileName() + ":" + frames[f].getLineNumber() + ")\n";
            }
            
            t = t.getCause();
            if(t != null) ret += "cause:\n";
        }
        ret += "END EXCEPTION\n";

        return ret;
    }
}
