<%-- Set a value (WML): one field with the label and value of the session's "valueBean"; OK submits it for its control's updater. --%><%@ page contentType="text/vnd.wap.wml; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.portable.setvalue.ValueBean" %><%
ValueBean bean = (ValueBean) session.getAttribute("valueBean");
String name = bean.getParameter() == null ? "value" : bean.getParameter();
%><?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN" "http://www.wapforum.org/DTD/wml_1.1.xml">
<wml><card id="setvalue" title="Set value"><do type="prev" label="Back"><prev/></do>
<p><%= CJIO.wml(bean.getLabel()) %> <input name="<%= name %>" type="text" value="<%= CJIO.wml(bean.getValue()) %>"/></p>
<p><anchor>OK<go href="/_common/servlet/wap/submit" method="post"><postfield name="comboid" value="<%= CJIO.wml(bean.getComboId()) %>"/><postfield name="value" value="$(<%= name %>)"/></go></anchor></p>
</card></wml>
