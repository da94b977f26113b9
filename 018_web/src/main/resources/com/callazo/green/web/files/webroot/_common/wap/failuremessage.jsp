<%-- A value was not set (or another small-screen action failed): the texts of message1 and message2 and a link back to the page. WML or XHTML as the client reads. --%><%@ page import="com.callazo.green.common.CJIO,com.callazo.green.common.PropertyResource,com.callazo.green.web.ClientProfile,com.callazo.green.web.UIDetective" %><%
PropertyResource text = new PropertyResource(request.getLocale(), "SmallText");
ClientProfile profile = UIDetective.getUserAgentProfile(session);
boolean wml = profile != null && profile.getHandlerType() == 0;
String back = response.encodeURL("/_common/servlet/wap/back?suppressinitialpop=true");
String message1 = request.getParameter("message1") == null ? "" : text.lookup(request.getParameter("message1"));
String message2 = request.getParameter("message2") == null ? "" : request.getParameter("message2");
if (wml) {
    response.setContentType("text/vnd.wap.wml; charset=UTF-8");
%><?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN" "http://www.wapforum.org/DTD/wml_1.1.xml">
<wml><card id="failure" title="Failure"><p><%= CJIO.wml(message1) %></p><p><%= CJIO.wml(message2) %></p>
<p><a href="<%= CJIO.wml(back) %>"><%= CJIO.wml(text.lookup("Back")) %></a></p></card></wml>
<% } else {
    response.setContentType("text/html; charset=UTF-8");
%><html><head><title>Failure</title></head><body><p><%= CJIO.xml(message1) %></p><p><%= CJIO.xml(message2) %></p>
<p><a href="<%= CJIO.xml(back) %>"><%= CJIO.xml(text.lookup("Back")) %></a></p></body></html>
<% } %>
