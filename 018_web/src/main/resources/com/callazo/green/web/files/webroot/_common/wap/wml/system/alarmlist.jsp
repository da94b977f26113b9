<%-- The alarm list of a small-text browser (WML): the links ListRequestServlet put in the session under "alarmlist". --%><%@ page contentType="text/vnd.wap.wml; charset=UTF-8" import="java.util.List,com.callazo.green.common.CJIO,com.callazo.green.web.portable.navigation.OptionLink" %><?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN" "http://www.wapforum.org/DTD/wml_1.1.xml">
<wml><card id="alarms" title="Alarms"><do type="prev" label="Back"><prev/></do>
<% List links = (List) session.getAttribute("alarmlist");
   if (links == null || links.isEmpty()) { %><p>No alarms</p><% }
   else for (Object o : links) { OptionLink l = (OptionLink) o; %><p><a href="<%= l.getUrl() %>"><%= CJIO.wml(l.getName()) %></a></p>
<% } %></card></wml>
