<%-- Set a value (XHTML): a choice from the session's "listBean", the current one ("currentValue", its text) chosen first. --%><%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.portable.setvalue.ListBean,java.util.Map" %><%
ListBean list = (ListBean) session.getAttribute("listBean");
Object current = session.getAttribute("currentValue");
%><html><head><title>Set value</title></head><body>
<form method="post" action="<%= CJIO.xml(response.encodeURL("/_common/servlet/wap/submit")) %>">
<input type="hidden" name="comboid" value="<%= CJIO.xml(list.getComboId()) %>"/>
<p><select name="value"><% for (Object o : list.getElements()) { Map.Entry e = (Map.Entry) o; %><option value="<%= CJIO.xml(String.valueOf(e.getKey())) %>"<%= String.valueOf(e.getValue()).equals(current) ? " selected=\"selected\"" : "" %>><%= CJIO.xml(String.valueOf(e.getValue())) %></option><% } %></select></p>
<p><input type="submit" value="OK"/></p>
</form></body></html>
