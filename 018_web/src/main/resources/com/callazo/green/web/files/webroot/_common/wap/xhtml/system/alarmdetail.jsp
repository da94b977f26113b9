<%-- The detail of one alarm for a small-text browser: the bean DetailRequestServlet put in the session under "alarmdetail". --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.web.portable.alarms.DetailBean" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Alarm</title></head><body>
<% DetailBean a = (DetailBean) session.getAttribute("alarmdetail"); if (a != null) { %>
<p><%= a.getStateText() %> <%= a.getTimestampDisplay() %></p>
<p><%= a.isNavigableLink() ? a.getSourceLink().getName() : a.getSourceText() %></p>
<p><%= a.getCategoryName() %> / <%= a.getTemplateName() %></p>
<p><%= a.getToDoDisplay() %></p>
<p><%= a.getShortText() %></p>
<% if (a.isTextExtended()) { %><p><%= a.getLongText() %></p><% } } %>
</body></html>
