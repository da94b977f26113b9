<%-- A small-screen error (XHTML): the texts of message1..3 and a link to the login (or back to the server the user came from). --%><%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.common.PropertyResource" %><%
PropertyResource text = new PropertyResource(request.getLocale(), "SmallText");
String back = request.getParameter("back") != null && request.getParameter("back").startsWith("http") ? request.getParameter("back") : "/";
%><html><head><title>Error</title></head><body>
<% for (String m : new String[]{"message1", "message2", "message3"}) if (request.getParameter(m) != null) { %><p><%= CJIO.xml(text.lookup(request.getParameter(m))) %></p>
<% } %><p><a href="<%= CJIO.xml(back) %>"><%= CJIO.xml(text.lookup("Login")) %></a></p></body></html>
