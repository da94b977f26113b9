<%-- The licence and registration notice the action set script opens: the parameters 0, 1, ...
     are the numbers of the messages to show (keys license_problem_N of the StaticText texts). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.common.LanguageManager,com.callazo.green.common.PropertyResource" %><%
    PropertyResource text = new PropertyResource(LanguageManager.getSystemLocale(), "StaticText");
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>License</title></head>
<body>
<% for (int i = 0; request.getParameter(String.valueOf(i)) != null; i++) { %>
<p class="message"><%= CJIO.html(text.lookup("license_problem_" + request.getParameter(String.valueOf(i)))) %></p>
<% } %>
</body>
</html>
