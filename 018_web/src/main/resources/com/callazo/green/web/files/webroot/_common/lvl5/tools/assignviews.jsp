<%-- The views assigned to the equipment at the session's location (?wbs): the data set "views" (one row a view file of the
     location's action set); rows added, changed or deleted are sent back through the realm "views" (registrant "primitive"). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.web.PlatformUserSession" %><%@ taglib uri="/WEB-INF/green.tld" prefix="g" %><%@ include file="/_common/lvl5/includes/binders.jsp" %><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Views</title></head>
<body>
<g:messagerealm realmid="views"><g:messageregistrant registrantid="primitive"/></g:messagerealm>
<g:xml datasourceid="views" primname="<%= PlatformUserSession.findCurrentSession(request).getCurrentLocation().getPath() %>" editable="true" datasourceclass="com.callazo.green.web.tools.UpdateableAssignedViewSelectionDatasource"></g:xml>
</body>
</html>
