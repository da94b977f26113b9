<%-- Set a value (WML): a choice from the session's "listBean", the current one ("currentValue", its text) chosen first. --%><%@ page contentType="text/vnd.wap.wml; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.portable.setvalue.ListBean,java.util.Map" %><%
ListBean list = (ListBean) session.getAttribute("listBean");
Object current = session.getAttribute("currentValue");
String selected = "";
for (Object o : list.getElements()) { Map.Entry e = (Map.Entry) o; if (String.valueOf(e.getValue()).equals(current)) selected = String.valueOf(e.getKey()); }
%><?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN" "http://www.wapforum.org/DTD/wml_1.1.xml">
<wml><card id="setvalue" title="Set value"><do type="prev" label="Back"><prev/></do>
<p><select name="value" value="<%= CJIO.wml(selected) %>"><% for (Object o : list.getElements()) { Map.Entry e = (Map.Entry) o; %><option value="<%= CJIO.wml(String.valueOf(e.getKey())) %>"><%= CJIO.wml(String.valueOf(e.getValue())) %></option><% } %></select></p>
<p><anchor>OK<go href="/_common/servlet/wap/submit" method="post"><postfield name="comboid" value="<%= CJIO.wml(list.getComboId()) %>"/><postfield name="value" value="$(value)"/></go></anchor></p>
</card></wml>
