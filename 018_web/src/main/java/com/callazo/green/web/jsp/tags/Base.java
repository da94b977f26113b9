package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJIO;
import com.callazo.green.web.Location;
import com.callazo.green.web.PlatformUserSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class Base extends TagSupport {

    public Base() {
    }


    /**
     * Writes a <base href="..."/> element built from the request's host and the session's current
     * page, and skips any tag body.
     */
    public int doStartTag() throws JspException {

        try {
            PlatformUserSession us = null;
            HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
            us = PlatformUserSession.findCurrentSession(request);
            Location loc = us.getLocationObject();

            pageContext.getOut().print("<base href=\"");

            String page = loc.getCurrentPage(us, request);

            // build the host part from the request, then append the current page path
            pageContext.getOut().print(createHostUrl(request));
            pageContext.getOut().print(CJIO.urlPath(page));

            pageContext.getOut().print("\"/>");
            us = null;
        } catch (Exception ex) {
            // Any failure, including a missing session or location, surfaces as one JspException
            // with the cause attached.
            throw new JspException("Error creating base tag", ex);
        }

        return SKIP_BODY;
    }

    /**
     * Reconstructs the host URL using information from the request.  The result
     * includes protocol, server name and port number.
     *
     * @param request the http request whose location to be duplicated
     * @return the url containing protocol, server name and port (if needed)
     */
    public static String createHostUrl(HttpServletRequest request)
    {
        // Get base url up to port number
        String url = request.getRequestURL().toString();
        int index = url.indexOf("//");
        String protocol = url.substring(0, index + 2);     // leave "//" in string

        StringBuilder base = new StringBuilder();
        base.append(protocol);
        base.append(request.getServerName());
        if (request.getServerPort() != 80){
            base.append(":");
            base.append(request.getServerPort());
        }

        return base.toString();
    }
}
