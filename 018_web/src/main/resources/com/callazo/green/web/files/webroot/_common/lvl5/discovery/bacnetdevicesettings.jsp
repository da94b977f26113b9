<%-- The BACnet settings of the devices at the session's location (?wbs): the realm "bacnetdevicesettings" whose registrant
     of that name answers the device table with the devices' ids and addresses (initializeData, changedData). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/green.tld" prefix="g" %><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>BACnet Device Settings</title></head>
<body>
<%@ include file="/_common/lvl5/includes/binders.jsp" %>
<g:messagerealm realmid="bacnetdevicesettings"><g:messageregistrant registrantid="bacnetdevicesettings"/></g:messagerealm>
</body>
</html>
