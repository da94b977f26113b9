<%-- The small-screen menu (XHTML): the links OptionsServlet put in the session. --%><%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.portable.navigation.OptionLink,com.callazo.green.web.portable.navigation.OptionLinkIterator,com.callazo.green.web.portable.navigation.LinkBuilderUtil" %><html><head><title>Menu</title></head><body>
<% for (OptionLink link : OptionLinkIterator.retrieveLinks(session)) { %><a href="<%= CJIO.xml(response.encodeURL(link.getUrl())) %>"><%= CJIO.xml(link.getName()) %></a><br/>
<% } %><% if (!"menu".equals(request.getParameter("optiontype"))) { %><a href="<%= CJIO.xml(response.encodeURL(LinkBuilderUtil.getMenuLinkUrl(request))) %>">Menu</a><br/>
<% } %></body></html>
