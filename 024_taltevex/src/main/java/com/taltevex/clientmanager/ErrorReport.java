/*
 * Collects a bug report for a given throwable, together with the current run's exception log and
 * details the user enters, and posts it over HTTP as a URL-encoded form. The constructor takes a
 * snapshot of the log file. The setters fill the free-text fields, which default to empty strings.
 * submit encodes every field, adds a list of the loaded game plugins, and throws an IOException on
 * any transport error or non-200 reply.
 */
package com.taltevex.clientmanager;

import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.model.GamePluginManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

public class ErrorReport
{
    private String   _app;
    private String   _version;
    private String   _reporterName = "";
    private String   _reporterEmail = "";
    private Throwable _error;
    private String   _exceptionLog = "";
    private String   _stepsToReproduce = "";
    private String   _observedBehavior = "";
    private String   _expectedBehavior = "";
    private String   _notes = "";

    private static String SUBMIT_URL =
        "https://www.reports.example/error-report/submit";
    
    
    public ErrorReport(String app, String version,
            Throwable t)
    {
        FileReader  fd = null;
        BufferedReader r = null;
        StringBuffer   buf = null;
        
        _app = app;
        _version = version;
        _error = t;
        
        try
        {
            // Reads the whole exception log line by line and ends each line with '\n', so a
            // non-empty copy always ends in a newline.
            fd = new FileReader(CMLogger.getExceptionLog());
            r  = new BufferedReader(fd);
            buf = new StringBuffer();
            
            String line = r.readLine();
            while(line != null)
            {
                buf.append(line + "\n");
                line = r.readLine();
            }
            
            _exceptionLog = buf.toString();
        }
        catch(IOException e)
        {
            // If the log cannot be read, for example because nothing has been logged this run, the
            // error text is stored in its place so the report still carries a reason.
            _exceptionLog = e.toString();
        }
        finally
        {
            // Closes the reader and then the underlying FileReader; errors on close are ignored
            // because the content is already captured.
            try
            {
                if(r != null) r.close();
                if(fd != null) fd.close();
            }
            catch(IOException e) { }
        }
    }

    
    public String getReporterName()
    {
        return _reporterName;
    }
    public void setReporterName(String name)
    {
        _reporterName = name;
    }

    
    public String getReporterEmail()
    {
        return _reporterEmail;
    }
    public void setReporterEmail(String email)
    {
        _reporterEmail = email;
    }

    
    public Throwable getError()
    {
        return _error;
    }

    
    public String getExceptionLog()
    {
        return _exceptionLog;
    }

    
    public String getStepsToReproduce()
    {
        return _stepsToReproduce;
    }
    public void setStepsToReproduce(String steps)
    {
        _stepsToReproduce = steps;
    }

    
    public String getObservedBehavior()
    {
        return _observedBehavior;
    }
    public void setObservedBehavior(String behavior)
    {
        _observedBehavior = behavior;
    }
    

    public String getExpectedBehavior()
    {
        return _expectedBehavior;
    }
    public void setExpectedBehavior(String behavior)
    {
        _expectedBehavior = behavior;
    }
    

    public String getNotes()
    {
        return _notes;
    }
    public void setNotes(String notes)
    {
        _notes = notes;
    }

    
    /**
     * Sends the error report to the error report server
     * @throws IOException 
     */
    public void submit()
        throws IOException
    {
        // The system property clientmanager.errorReportURL, when set, takes the place of SUBMIT_URL.
        URL url = new URL(System.getProperty("clientmanager.errorReportURL", SUBMIT_URL));
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        
        String response = "";
        String line = "";
        
        // Output must be enabled before connecting, or getOutputStream will not accept the POST
        // body.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.connect();
        
        OutputStreamWriter params = new OutputStreamWriter(conn.getOutputStream());
        
        try
        {
            // Every field passes through _enc, so each must be non-null here, because encoding a
            // null string throws a NullPointerException.
            params.write("reporterName=" + _enc(_reporterName) + 
                "&reporterEmail=" + _enc(_reporterEmail) + 
                "&app=" + _enc(_app) + 
                "&version=" + _enc(_version) + 
                "&plugins=" + _enc(_getLoadedPlugins()) + 
                "&error=" + _enc(CMLogger.formatThrowable("", _error)) + 
                "&exceptionLog=" + _enc(_exceptionLog) + 
                "&stepsToReproduce=" + _enc(_stepsToReproduce) + 
                "&observedBehavior=" + _enc(_observedBehavior) + 
                "&expectedBehavior=" + _enc(_expectedBehavior) + 
                "&notes=" + _enc(_notes));
        }
        catch(UnsupportedEncodingException e)
        {
            // The encoding failure is rewrapped so that submit declares only IOException.
            IOException ex = new IOException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
        finally
        {
            params.close();
        }
        
        InputStreamReader respfd = new InputStreamReader(conn.getInputStream());
        BufferedReader    rdr    = new BufferedReader(respfd);
        try
        {
            // line starts as "", so the loop is entered; it ends when readLine returns null at the
            // end of the stream.
            while(line != null)
            {
                line = rdr.readLine();
                if(line != null) response += line + "\n";
            }
        }
        finally
        {
            rdr.close();
        }

        CMLogger.logDebug("Bug report filed.  Response:\n" + response);
        // The body is read and logged before the status is checked. For statuses of 400 and above
        // getInputStream has already thrown, so this check mainly catches other non-200 codes.
        if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            throw new IOException("HTTP Server Error: " + conn.getResponseMessage());
        }
    }

    
    /** Returns a list of game plugin IDs with their major, minor and plugin versions, each entry ending in ':' */
    private static String _getLoadedPlugins()
    {
        GamePluginManager gpm = ClientManager.getGamePlugins();
        Iterator          i   = gpm.getAllGames().iterator();
        
        String ret = "";
        
        while(i.hasNext())
        {
            Game g = (Game)i.next();
            // A game with ID chess and versions 1, 2 and 3 produces the entry "chess,1,2,3:"; with
            // no games the result is "".
            ret += g.getID() + "," + g.getPluginInfo().getMajorVersion() + "," + 
                g.getPluginInfo().getMinorVersion() + "," +
                g.getPluginInfo().getPluginVersion() + ":";
        }
        
        return ret;
    }
    
    
    /** Encodes a value for submission */
    private static String _enc(String str)
        throws UnsupportedEncodingException
    {
        // UTF-8 form encoding turns spaces into '+' and reserved characters into %XX escapes, so
        // "a b&c" becomes "a+b%26c".
        return URLEncoder.encode(str, "UTF-8");
    }
}
