<%-- The bookmark window: a link that leads back to the location (path: its address, as the
     navigation mapper takes it). With a peer server's auth-tok (or fail-over, fwd) it logs in at the path. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.util.RefreshHelper" %><%
    String path = request.getParameter("path");
    if (RefreshHelper.checkReconnect(path, request, response)) return;
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Bookmark</title></head>
<body>
<% if (path != null && path.startsWith("/~")) { %><a id="bookmark" href="<%= CJIO.html(path) %>"><%= CJIO.html(path) %></a><% } %>
</body>
</html>
