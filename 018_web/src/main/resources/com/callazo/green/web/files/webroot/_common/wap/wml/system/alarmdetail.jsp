<%-- The detail of one alarm for a small-text browser (WML): the bean DetailRequestServlet put in the session under "alarmdetail". --%><%@ page contentType="text/vnd.wap.wml; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.portable.alarms.DetailBean" %><?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN" "http://www.wapforum.org/DTD/wml_1.1.xml">
<wml><card id="alarm" title="Alarm"><do type="prev" label="Back"><prev/></do>
<% DetailBean a = (DetailBean) session.getAttribute("alarmdetail"); if (a != null) { %>
<p><%= CJIO.wml(a.getStateText()) %> <%= CJIO.wml(a.getTimestampDisplay()) %></p>
<p><%= CJIO.wml(a.isNavigableLink() ? a.getSourceLink().getName() : a.getSourceText()) %></p>
<p><%= CJIO.wml(a.getCategoryName()) %> / <%= CJIO.wml(a.getTemplateName()) %></p>
<p><%= CJIO.wml(a.getToDoDisplay()) %></p>
<p><%= CJIO.wml(a.getShortText()) %></p>
<% if (a.isTextExtended()) { %><p><%= CJIO.wml(a.getLongText()) %></p><% } } %>
</card></wml>
