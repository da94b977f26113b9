<%-- Included by a page of a location that shows its data through the tags (before its first tag):
     binds the data of the location the navigation has just moved the browser session to. --%><%@ page import="com.callazo.green.web.PlatformUserSession,com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%
    {
        PlatformUserSession bindingSession = PlatformUserSession.findCurrentSession(request);
        if (bindingSession instanceof WebBrowserSession)
            ((WebBrowserSession) bindingSession).updateBinders();
    }
%>
