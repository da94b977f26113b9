<%-- The small-screen menu (WML): the links OptionsServlet put in the session. --%><%@ page contentType="text/vnd.wap.wml; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.portable.navigation.OptionLink,com.callazo.green.web.portable.navigation.OptionLinkIterator,com.callazo.green.web.portable.navigation.LinkBuilderUtil" %><?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN" "http://www.wapforum.org/DTD/wml_1.1.xml">
<wml><card id="options" title="Menu"><do type="prev" label="Back"><prev/></do>
<% if (!"menu".equals(request.getParameter("optiontype"))) { %><do type="options" label="Menu"><go href="<%= CJIO.wml(response.encodeURL(LinkBuilderUtil.getMenuLinkUrl(request))) %>"/></do>
<% } %><% for (OptionLink link : OptionLinkIterator.retrieveLinks(session)) { %><p><a href="<%= CJIO.wml(response.encodeURL(link.getUrl())) %>"><%= CJIO.wml(link.getName()) %></a></p>
<% } %></card></wml>
