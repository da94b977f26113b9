<%-- Set a value (WML): the field of the session's "valueBean" and, when it belongs to the same control, a choice from its "listBean"; both are sent joined by the list's separator. --%><%@ page contentType="text/vnd.wap.wml; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.common.PropertyResource,com.callazo.green.web.portable.setvalue.ListBean,com.callazo.green.web.portable.setvalue.ValueBean,java.util.Map" %><%
ValueBean bean = (ValueBean) session.getAttribute("valueBean");
ListBean list = (ListBean) session.getAttribute("listBean");
if (list != null && !String.valueOf(list.getComboId()).equals(bean.getComboId()))
    list = null;
PropertyResource text = new PropertyResource(request.getLocale(), "SmallText");
String name = bean.getParameter() == null ? "value" : bean.getParameter();
String ext = list == null || list.getParameter() == null ? "ext" : list.getParameter();
%><?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN" "http://www.wapforum.org/DTD/wml_1.1.xml">
<wml><card id="setvalue" title="Set value"><do type="prev" label="Back"><prev/></do>
<p><%= CJIO.wml(bean.getLabel()) %> <input name="<%= name %>" type="text" value="<%= CJIO.wml(bean.getValue()) %>"/></p>
<% if (list != null) { %><p><%= CJIO.wml(text.lookup(list.getTextKey())) %> <select name="<%= ext %>" value="<%= CJIO.wml(list.getValue()) %>"><% for (Object o : list.getElements()) { Map.Entry e = (Map.Entry) o; %><option value="<%= CJIO.wml(String.valueOf(e.getKey())) %>"><%= CJIO.wml(String.valueOf(e.getValue())) %></option><% } %></select></p>
<% } %><p><anchor>OK<go href="/_common/servlet/wap/submit" method="post"><postfield name="comboid" value="<%= CJIO.wml(bean.getComboId()) %>"/><postfield name="value" value="$(<%= name %>)"/><% if (list != null) { %><postfield name="separator" value="<%= list.getSeparator() %>"/><postfield name="value-ext" value="$(<%= ext %>)"/><% } %></go></anchor></p>
</card></wml>
