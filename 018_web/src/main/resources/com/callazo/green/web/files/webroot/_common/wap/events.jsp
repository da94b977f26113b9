<%-- The events page of a small-text browser (the location's events action; the alarm list's Earlier and Later links): the alarm list
     of the session's location, paged from startid (newest first without after). An alarm servlet that fails comes back here: then
     (the list failed once already) the way to the alarm menu and list, WML or XHTML as the client reads. --%><%@ page import="com.callazo.green.common.CJIO,com.callazo.green.web.ClientProfile,com.callazo.green.web.UIDetective,com.callazo.green.web.servlets.wap.SmallTextUserSession" %><%
SmallTextUserSession us = SmallTextUserSession.verifySession(request, response);
if (us == null)
    return;
String list = "/_common/servlet/wap/alarmlist?count=10&location=" + us.getCurrentLocation().getDbid();
if (request.getAttribute("events.jsp") == null) {
    request.setAttribute("events.jsp", list);
    String after = request.getParameter("after") == null ? "false" : request.getParameter("after");
%><jsp:forward page="<%= list %>"><jsp:param name="after" value="<%= after %>"/></jsp:forward><%
}
ClientProfile profile = UIDetective.getUserAgentProfile(session);
list = response.encodeURL(list + "&after=false");
String menu = response.encodeURL("/_common/servlet/wap/alarms");
if (profile != null && profile.getHandlerType() == 0) {
    response.setContentType("text/vnd.wap.wml; charset=UTF-8");
%><?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN" "http://www.wapforum.org/DTD/wml_1.1.xml">
<wml><card id="events" title="Events"><p><a href="<%= CJIO.wml(list) %>">Alarms</a></p><p><a href="<%= CJIO.wml(menu) %>">Menu</a></p></card></wml>
<% } else {
    response.setContentType("text/html; charset=UTF-8");
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Events</title></head><body><p>Events</p>
<a href="<%= CJIO.xml(list) %>">Alarms</a><br/>
<a href="<%= CJIO.xml(menu) %>">Menu</a>
</body></html>
<% } %>
