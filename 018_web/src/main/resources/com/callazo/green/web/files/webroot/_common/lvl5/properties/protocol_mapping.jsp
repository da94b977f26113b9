<%-- The page of a protocol mapping facet (ProtocolProcessor makes one facet per protocol child of the location, named
     after it; ?wbs): the session's location and the protocol of its current facet. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.PlatformUserSession,com.callazo.green.web.actionset.Facet" %><%
    PlatformUserSession us = PlatformUserSession.findCurrentSession(request);
    Facet protocol = us.getLocationObject().getCurrentFacet();
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><%= CJIO.html(protocol.getDisplayName()) %></title></head>
<body>
<div id="location"><%= CJIO.html(us.getCurrentLocation().getPath()) %></div>
<div id="protocol" data-name="<%= CJIO.html(protocol.getName()) %>"><%= CJIO.html(protocol.getDisplayName()) %></div>
</body>
</html>
