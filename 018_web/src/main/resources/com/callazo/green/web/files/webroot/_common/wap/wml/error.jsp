<%-- A small-screen error (WML): the texts of message1..3 and a link to the login (or back to the server the user came from). --%><%@ page contentType="text/vnd.wap.wml; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.common.PropertyResource" %><%
PropertyResource text = new PropertyResource(request.getLocale(), "SmallText");
String back = request.getParameter("back") != null && request.getParameter("back").startsWith("http") ? request.getParameter("back") : "/";
%><?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN" "http://www.wapforum.org/DTD/wml_1.1.xml">
<wml><card id="error" title="Error"><% for (String m : new String[]{"message1", "message2", "message3"}) if (request.getParameter(m) != null) { %><p><%= CJIO.wml(text.lookup(request.getParameter(m))) %></p>
<% } %><p><a href="<%= CJIO.wml(back) %>"><%= CJIO.wml(text.lookup("Login")) %></a></p></card></wml>
