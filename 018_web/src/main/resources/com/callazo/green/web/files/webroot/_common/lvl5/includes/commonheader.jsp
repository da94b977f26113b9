<%-- Included by a page of an equipment or device, after binders.jsp: opens the common header of the
     session's location, whose items (the location's status with its buttons) come with the page's
     updates (window.processHeaderChanges). The request's "buttonColor", "pagetype" and "skipPM" are
     the header's options. A location at or under no equipment or device has no header. --%><%@ page import="com.callazo.green.web.PlatformUserSession,com.callazo.green.web.commonheader.CommonHeaderManager,java.util.HashMap,java.util.Map" %><%
    {
        PlatformUserSession headerSession = PlatformUserSession.findCurrentSession(request);
        if (headerSession != null) {
            Map<String, String> headerOptions = new HashMap<String, String>();
            for (String option : new String[]{"buttonColor", "pagetype", "skipPM"})
                headerOptions.put(option, request.getParameter(option));
            try {
                CommonHeaderManager.open(headerSession, headerSession.getCurrentLocation(), headerOptions);
            } catch (com.callazo.green.common.CJException noHeader) {
                // no equipment or device here
            }
        }
    }
%>
