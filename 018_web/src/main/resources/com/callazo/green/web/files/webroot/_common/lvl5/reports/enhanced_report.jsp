<%-- The page of a report (the view of a report instance, ?wbs=the browser session): the report of
     the session's location as XHTML, and links to it as PDF, Excel and CSV (EnhancedReportingServlet
     runs the report at the session's location, so the session's data is bound here first). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.PlatformUserSession,com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%
    PlatformUserSession us = PlatformUserSession.findCurrentSession(request);
    if (!us.hasAssociator() && us instanceof WebBrowserSession)
        ((WebBrowserSession) us).updateBinders();
    String report = "/_common/servlet/lvl5/enhancedreporting?wbs=" + CJIO.urlQuery(request.getParameter("wbs")) + "&amp;type=";
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Report</title></head>
<body>
<div id="formats"><a href="<%= report %>pdf">PDF</a> <a href="<%= report %>excel">Excel</a> <a href="<%= report %>csv">CSV</a></div>
<iframe id="report" src="<%= report %>xhtml" style="width:100%;height:90%;border:0"></iframe>
</body>
</html>
