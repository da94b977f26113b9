<%-- Set a value (XHTML): the field of the session's "valueBean" and, when it belongs to the same control, a choice from its "listBean"; both are sent joined by the list's separator. --%><%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.common.PropertyResource,com.callazo.green.web.portable.setvalue.ListBean,com.callazo.green.web.portable.setvalue.ValueBean,java.util.Map" %><%
ValueBean bean = (ValueBean) session.getAttribute("valueBean");
ListBean list = (ListBean) session.getAttribute("listBean");
if (list != null && !String.valueOf(list.getComboId()).equals(bean.getComboId()))
    list = null;
PropertyResource text = new PropertyResource(request.getLocale(), "SmallText");
%><html><head><title>Set value</title></head><body>
<form method="post" action="<%= CJIO.xml(response.encodeURL("/_common/servlet/wap/submit")) %>">
<input type="hidden" name="comboid" value="<%= CJIO.xml(bean.getComboId()) %>"/>
<p><%= CJIO.xml(bean.getLabel()) %> <input name="value" type="text" value="<%= CJIO.xml(bean.getValue()) %>"/></p>
<% if (list != null) { %><input type="hidden" name="separator" value="<%= list.getSeparator() %>"/>
<p><%= CJIO.xml(text.lookup(list.getTextKey())) %> <select name="value-ext"><% for (Object o : list.getElements()) { Map.Entry e = (Map.Entry) o; %><option value="<%= CJIO.xml(String.valueOf(e.getKey())) %>"<%= String.valueOf(e.getKey()).equals(list.getValue()) ? " selected=\"selected\"" : "" %>><%= CJIO.xml(String.valueOf(e.getValue())) %></option><% } %></select></p>
<% } %><p><input type="submit" value="OK"/></p>
</form></body></html>
