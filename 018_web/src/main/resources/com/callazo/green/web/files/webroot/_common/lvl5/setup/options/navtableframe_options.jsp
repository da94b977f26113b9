<%-- The left frame of the system options dialog (TagLink's system options link opens it with ?wbs, showTree = the tree
     shown, actionBean = the address of the options page chosen, pageCount, displayAcceptCancel): the tree and a link to
     that page. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO" %><%
    String options = request.getParameter("actionBean");
    if (options != null)
        options += (options.indexOf('?') < 0 ? "?" : "&") + "wbs=" + CJIO.urlQuery(request.getParameter("wbs"));
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>System Options</title></head>
<body>
<div id="tree"><%= CJIO.html(request.getParameter("showTree")) %></div>
<% if (options != null) { %><a id="options" href="<%= CJIO.html(options) %>">Options</a><% } %>
</body>
</html>
