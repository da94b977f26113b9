<%-- Set a value (XHTML): one field with the label and value of the session's "valueBean"; OK submits it for its control's updater. --%><%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.portable.setvalue.ValueBean" %><%
ValueBean bean = (ValueBean) session.getAttribute("valueBean");
%><html><head><title>Set value</title></head><body>
<form method="post" action="<%= CJIO.xml(response.encodeURL("/_common/servlet/wap/submit")) %>">
<input type="hidden" name="comboid" value="<%= CJIO.xml(bean.getComboId()) %>"/>
<p><%= CJIO.xml(bean.getLabel()) %> <input name="value" type="text" value="<%= CJIO.xml(bean.getValue()) %>"/></p>
<p><input type="submit" value="OK"/></p>
</form></body></html>
