package com.callazo.green.web;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.browser.DesktopClient;
import com.callazo.green.web.browser.MobileClient;
import com.callazo.green.web.portable.rdf.ProfileInterpreter;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A class for figuring out which type of session a given HTML session
 * should be treated as; is this rich AJAX, simple device, etc.
 */
public class UIDetective
{
    private static final CJTrace trace = new CJTrace(UIDetective.class);

    private HttpServletRequest request;

    private static final Pattern onlyDoublePattern = Pattern.compile("([0-9]+\\.[0-9]+)");

    private static final String UITYPE_FORCE_PARAM = "t";
    private static final String UAPROF_SESSION_KEY = "uaprof";

    public UIDetective(HttpServletRequest request)
    {
        this.request = request;
    }

    /**
     * Does the nasty work of figuring out which <code>ClientProfile</code>
     * type we are talking to.
     */
    private ClientProfile interrogate()
    {
        // The order of checks is: forced type, desktop user agent, mobile user agent, then RDF
        // profile. The headers are logged even when the type is forced.
        ClientProfile profile = getForcedUIType();

        String userAgent = request.getHeader("user-agent");
        logVerboseInfo("User agent is:'" + userAgent +
                 "', x-wap-profile='" + request.getHeader("x-wap-profile") + "'");

        // If the UI Type was forced, we don't need to bother figuring it out
        // from the request's headers.
        if (profile != null)
            logVerboseInfo("browser type forced to:" + profile.getHandlerTypeString());

        ProfileInterpreter interpreter = new ProfileInterpreter();

        // If we did not force the UI type and there is no WAP profile,
        // try the user agent string first.
        if (profile == null && userAgent != null && !hasWapProfile(request))
        {
            profile = getDesktopClientProfile(userAgent);       // this one does not parse RDF (user agent string only)
            if (profile == null) profile = getMobileClientProfile(userAgent);   // this one does not parse RDF (user agent string only)
        }

        if (profile == null)
        {
            profile = interpreter.translate(request);
            if (profile == null)
                trace.error("Browser type not recognized!");
            else
                logVerboseInfo("Browser type recognized using RDF as " +
                        profile.getHandlerTypeString());
        }
        else
            interpreter.gatherAdditionalRequestHeaderInformation(profile, request);

        // A null profile passed to setAttribute removes the attribute, so the next cached call to
        // interrogate(request) tries detection again.
        request.getSession().setAttribute(UAPROF_SESSION_KEY, profile);

        return profile;
    }

    private void logVerboseInfo(String msg)
    {
        if(trace.verbose)
            trace.info(msg);
    }

    /**
     * Use the user-agent header to see if we are talking to some sort of
     * mobile device.
     *
     * @param userAgent - the value of the userAgent string.
     */
    private ClientProfile getMobileClientProfile(String userAgent)
    {
        // Any exception while matching counts as "not mobile", so detection moves on.
        try
        {
            // check against mobile clients
            if(!MobileClient.isMobileClient(userAgent)){
                return null;
            }
            logVerboseInfo("Mobile UserAgent: " + userAgent);

            ClientProfile profile = new ClientProfile(5);

            return profile;
        }
        catch (Exception e)
        {
            trace.error("Unable to parse user-agent for MobileClient=" + userAgent,e);
            return null;
        }
    }

        /**
     * Check if the incoming request comes from a mobile client
     * 
     * @param request HttpServletRequest
     * @return true if it is mobile client
     */
    public static boolean isMobileClient(HttpServletRequest request){
        // Does not read or write the session cache.
        UIDetective detector = new UIDetective(request);        
        String userAgent = request.getHeader("user-agent");
        return (detector.getMobileClientProfile(userAgent) != null);
    }

    /**
     * Use the user-agent header to see if we are talking to a desktop
     * browser, and pick its handler type.
     *
     * @param userAgent - the user agent header
     */
    private ClientProfile getDesktopClientProfile(String userAgent)
    {
        // Any exception counts as "not desktop". Internet Explorer gets handler type 3, and other
        // desktop browsers keep 4.
        try
        {
            // check to see if we are talking to a desktop client box
            if (!DesktopClient.isDesktopClient(userAgent))
                return null;
            ClientProfile profile = new ClientProfile(4);
            // Internet Explorer gets its own handler type.
            if (DesktopClient.MSIE.isMe(userAgent))
                profile.setHandlerType(3);
            else
                profile.setHandlerType(4);
            return profile;
        }
        catch (Exception e)
        {
            trace.error("Unable to parse user-agent for DesktopClient=" + userAgent, e);
            return null;
        }
    }

    /**
     * Retrieves the interrogated request information.
     *
     * @param session The session we are in the middle of.
     */
    public static ClientProfile getUserAgentProfile(HttpSession session)
    {
        return (ClientProfile) session.getAttribute(UAPROF_SESSION_KEY);
    }

    /**
     * Returns the profile forced by request parameters, or null if none is forced.
     */
    private ClientProfile getForcedUIType()
    {
        ClientProfile profile = null;
        // "lwt=true" takes precedence over "t". A "t" value rejected with IllegalArgumentException
        // is ignored, and normal detection runs.
        boolean forceLwt = "true".equals(request.getParameter("lwt"));
        String forceType = request.getParameter(UITYPE_FORCE_PARAM);

        if (forceLwt) {
            profile = new ClientProfile();
            profile.setHandlerType(1);
        }
        else if (forceType != null) {
            try {
                profile = new ClientProfile();
                profile.setHandlerType(forceType);
            }
            catch (IllegalArgumentException e)
            {
                profile = null;
            }
        }

        return profile;
    }

    public String getUITypeForceParameter()
    {
       // Returns "" when nothing is cached. Otherwise it returns the cached type in the same
       // parameter that getForcedUIType reads.
       String result = "";
       ClientProfile profile = (ClientProfile)request.getSession().getAttribute(UAPROF_SESSION_KEY);

       if (profile != null) {
          result = UITYPE_FORCE_PARAM + "=" + profile.getHandlerTypeString();
       }

       return result;
    }


    /**
     * Figure out if the current explorer window is a Windows Mobile pocket
     * explorer.
     */
    private boolean isWindowsMobilePhone(String userAgent)
    {
        return (userAgent.indexOf("IEMobile")>=0);
    }

    /**
     * Check if a user agent profile header is present.
     */
    private boolean hasWapProfile(HttpServletRequest request)
    {
        String uaProfile = ProfileInterpreter.getProfileHeaderValue(request);
        // A header holding only whitespace counts as absent.
        return (uaProfile != null && !uaProfile.trim().equals(""));
    }

    /**
     * To keep from interrogating the request on each page request, you
     * may call this method.  If the interrogation has already occurred, then
     * the value of the interrogation will be returned.  Otherwise, the
     * interrogation will occur and be cached under this session.
     */
    public static ClientProfile interrogate(HttpServletRequest request)
    {
        // getSession() creates a session if none exists, since the result is cached there.
        HttpSession session = request.getSession();

        ClientProfile prof = getUserAgentProfile(session);

        if (prof == null) {
            UIDetective detector = new UIDetective(request);
            prof = detector.interrogate();
        }

        return prof;
    }

    /**
     * Cause the interrogation to occur.
     */
    public static void forceInterrogation(HttpServletRequest request)
    {
        // Bypasses the cache and overwrites the stored profile.
        UIDetective detector = new UIDetective(request);
        detector.interrogate();
    }


    /**
     * Check if the unicode font table needs to be forced, which is the case
     * when the browser is IE before version 9.x.
     * @param request HttpServletRequest
     * @return true if IE < 9.x
     */
    public static boolean checkForUnicodeFont(HttpServletRequest request){

        String userAgent = request.getHeader("user-agent");

        try
        {
            // For example, "8.0" gives true and "10.0" gives false. A null version, or any
            // exception such as an unparsable version, gives false.
            String version = DesktopClient.MSIE.getVersion(userAgent);
            if (version != null && Float.parseFloat(version) < 9.0)
                return true;
        }
        catch (Exception e){
            // unparsable version: no font forcing
        }
        return false;
    }
}
