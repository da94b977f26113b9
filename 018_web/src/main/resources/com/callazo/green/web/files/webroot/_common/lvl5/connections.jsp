<%-- The server's connections (a page shown at any location): the data set "connections" lists the connection nodes of
     /trees/config/connections with each connection's name, state (as named and as shown) and how many users hold it; a change of a connection's state
     comes with the next update (registrant "primitive"). A row deleted and sent back stops and removes its connection. The menu
     command "connections" starts, stops, disconnects a connection or shows who holds it. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/green.tld" prefix="g" %><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Connections</title></head>
<body>
<%@ include file="/_common/lvl5/includes/binders.jsp" %>
<g:messagerealm realmid="connections"><g:messageregistrant registrantid="primitive"/></g:messagerealm>
<g:xml datasourceid="connections" primname="/trees/config/connections" editable="true" datasourceclass="com.callazo.green.web.coreaccess.valuebinders.ConnectionsDatasource"><DATA>
<VALUE id="name"/>
<VALUE id="stateTypePrimitive" valuebinder="ConnectionStateValueBinder,1"/>
<VALUE id="stateTextPrimitive" valuebinder="ConnectionStateValueBinder,0"/>
<VALUE id="users" valuebinder="ConnectionStateValueBinder,2"/>
</DATA></g:xml>
</body>
</html>
