<%-- The alarm list of a small-text browser: the links ListRequestServlet put in the session under "alarmlist". --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.callazo.green.web.portable.navigation.OptionLink" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Alarms</title></head><body>
<% List links = (List) session.getAttribute("alarmlist");
   if (links == null || links.isEmpty()) { %><p>No alarms</p><% }
   else for (Object o : links) { OptionLink l = (OptionLink) o; %><a href="<%= l.getUrl() %>"><%= l.getName() %></a><br/>
<% } %></body></html>
