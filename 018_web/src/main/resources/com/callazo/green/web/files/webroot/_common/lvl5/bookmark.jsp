<%-- The bookmark window: a link that leads back to the location (path: its address, as the
     navigation mapper takes it). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO" %><%
    String path = request.getParameter("path");
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Bookmark</title></head>
<body>
<% if (path != null && path.startsWith("/~")) { %><a id="bookmark" href="<%= CJIO.html(path) %>"><%= CJIO.html(path) %></a><% } %>
</body>
</html>
