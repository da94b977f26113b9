<%-- The page of a location that has no page of its own while the session's time lapse view runs (ActionSet gives it as
     the location's only action then; ?wbs): the location. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.PlatformUserSession" %><%
    PlatformUserSession us = PlatformUserSession.findCurrentSession(request);
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Time lapse</title></head>
<body>
<div id="location"><%= CJIO.html(us.getCurrentLocation().getPath()) %></div>
</body>
</html>
