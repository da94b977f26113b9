<%-- The end of a system update (SystemUpdateHandler forwards here, ?responsekey = UPDATE_* or Error_File_Not_Found, and on a
     failure errorNumber and errorDetail): the answer's key (the UI's texts show as their keys) and the failure's detail. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO" %><%
    String detail = request.getParameter("errorDetail");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Update</title></head>
<body>
<div id="message"><%= CJIO.html(request.getParameter("responsekey")) %></div>
<% if (detail != null) { %><div id="detail" data-error="<%= CJIO.html(request.getParameter("errorNumber")) %>"><%= CJIO.html(detail) %></div><% } %>
</body>
</html>
