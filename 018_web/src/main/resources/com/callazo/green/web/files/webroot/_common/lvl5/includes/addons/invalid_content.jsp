<%-- The frame of an add-on include while the time machine runs: add-ons show live data only. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.common.LanguageManager,com.callazo.green.common.PropertyResource" %><%
    PropertyResource text = new PropertyResource(LanguageManager.getSystemLocale(), "StaticText");
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title></title></head>
<body><p id="invalid"><%= CJIO.html(text.lookup("addon_not_available_time_machine")) %></p></body>
</html>
