package com.callazo.green.web.servlets;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.UIDetective;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This abstract class serves as a base class for servlets that have standard headers,
 * content, and footers.
 *
 */
public abstract class AbstractServletBase extends HttpServlet
{
    /**
     * Only an existing session is invalidated; getSession(false) never creates one just to throw
     * it away.
     */
    protected void invalidateSession(HttpServletRequest req)
    {
        HttpSession sess = req.getSession(false);
        if ( sess != null )
        {
            sess.invalidate();
        }
    }

    /**
     * Page layout hooks that subclasses supply: header, body content and footer.
     */
    protected abstract void stdHeader(PrintWriter writer, UserSession pSession);
    protected abstract void stdFooter(PrintWriter writer);
    protected abstract void stdContent( HttpServletRequest pRequest, HttpServletResponse pResponse, UserSession us, String title )  throws IOException;

    /**
     * Returns the international version of the supplied parameter.
     * @param request The servlet request to extract the parameter from.
     * @param key The key for the requested parameter.
     * @return The parameter value re-decoded as UTF-8, or the raw value if it
     *         is null or empty.
     */
    public static String getInternationalParameter(HttpServletRequest request, String key)
            throws CJException
    {
        String value = null, test = null;
        test = request.getParameter( key );
        // Null and empty values are returned unchanged, so callers can still tell a missing
        // parameter (null) from an empty one ("").
        if( test != null && !test.equals("") )
        {
            value = convertParameter( test );
        }
        else
        {
            value = test;
        }
        return value;
    }

    /**
     * Returns the international version of the supplied value.
     * @param originalValue The string to be converted.
     * @return The value re-decoded as UTF-8, or null if the value is null.
     */
    public static String getInternationalValue(String originalValue)
            throws CJException
    {
        String value = null;
        // For an empty string this returns null, because readLine on an empty stream gives null.
        if( originalValue != null )
        {
            value = convertParameter( originalValue );
        }
        return value;
    }

    /* --------------------- private methods ------------------ */

    private static String convertParameter(String test)
            throws CJException
    {
        String value = null;
        BufferedReader reader = null;
        try
        {
            // StringBufferInputStream keeps the low byte of each char; those bytes are re-read as UTF-8
            reader = new BufferedReader(
                    new InputStreamReader(
                            new StringBufferInputStream(
                                    test ),
                            "UTF-8" ) );
            // Lines are rejoined with "\n", so "\r\n" or "\r" breaks come back as "\n", and a
            // trailing line break is dropped.
            value = reader.readLine();
            String part = null;
            while( (part = reader.readLine()) != null )
            {
                value += "\n" + part;
            }
        }
        catch( Exception ex )
        {
            // Any failure, including an unsupported encoding, is rethrown as a CJException that
            // keeps only the message, not the cause.
            throw new CJException( ex.getMessage() );
        }
        finally
        {
            try
            {
                if( reader != null )
                    reader.close();
            }
            catch( Exception ioEx )
            {
                // An exception from close is thrown from finally and replaces any exception
                // already thrown by the try block.
                throw new CJException( ioEx.getMessage() );
            }
        }
        return value;
    }

    /**
     * uitype must be non-null, since equals is called on it. The result is a context-relative
     * redirect to the error page for that UI type.
     */
    public static void redirectToErrorPageFromCurrent(HttpServletRequest req, HttpServletResponse resp,
           String lang , String uitype, String messageKey1, String messageKey2, String messageKey3)
       throws IOException
    {
        StringBuilder buff = new StringBuilder("/_common/");

        if (uitype.equals("lvl5"))
        {
            // The content type is set only for the lvl5 page.
            resp.setContentType("text/html; charset=UTF-8");
            buff.append(uitype).append("/").append("failuremessage.jsp");
        }
        else if (uitype.equals("wap"))
        {
            buff.append("wap/");
            ClientProfile clientProfile = UIDetective.getUserAgentProfile(req.getSession());
            int handler = clientProfile.getHandlerType();
            // The handler type chooses the WAP markup folder: 0 wml, 1 xhtml, 2 xhtmlmp.
            switch(handler)
            {
                case 0: buff.append("wml"); break;
                case 1: buff.append("xhtml"); break;
                case 2: buff.append("xhtmlmp"); break;
                default: break;
            }
            buff.append("/error.jsp");
        }

        // Whichever parameter comes first opens the query with "?"; every later one is joined with "&".
        int queryStart = buff.length();
        if (messageKey1 != null)
            buff.append("?message1=").append(messageKey1);

        if (messageKey2 != null)
            buff.append("&message2=").append(messageKey2);

        if (messageKey3 != null)
            buff.append("&message3=").append(messageKey3);

        if (lang != null)
            buff.append("&lang=").append(lang);

        // path and fwrdurl are copied from the current request and encoded with CJIO.urlQuery.
        // Message keys and lang are appended as given.
        String path = req.getParameter("path");
        if (path != null)
            buff.append("&path=").append(CJIO.urlQuery(path));

        String fwdUrl = req.getParameter("fwrdurl");
        if (fwdUrl != null)
            buff.append("&fwrdurl=").append(CJIO.urlQuery(fwdUrl));

        if (buff.length() > queryStart)
            buff.setCharAt(queryStart, '?');

        // encodeRedirectURL lets the container add the session id when cookies are not in use.
        resp.sendRedirect(resp.encodeRedirectURL(buff.toString()));
    }


}
