<%-- Why a login failed or a session ended: message1 (and message2) are keys of the StaticText texts. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.common.LanguageManager,com.callazo.green.common.PropertyResource" %><%
    PropertyResource text = new PropertyResource(LanguageManager.getSystemLocale(), "StaticText");
    String message1 = request.getParameter("message1");
    String message2 = request.getParameter("message2");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Login</title>
<link rel="stylesheet" type="text/css" href="/_common/lvl5/skin/css/login_page_css.jsp"></head>
<body>
<div class="failure" id="message1" data-key="<%= CJIO.html(String.valueOf(message1)) %>"><%= message1 == null ? "" : CJIO.html(text.lookup(message1)) %></div>
<% if (message2 != null) { %><div class="failure" id="message2"><%= CJIO.html(text.lookup(message2)) %></div><% } %>
<p><a href="/~index">Login</a></p>
</body>
</html>
