<%-- BACnet discovery at the session's location (a network, a site or a router; ?wbs): the realm "bacnetdiscovery" whose
     registrant of that name takes the page's queries (<command>locateDevices, initializeData, changedData, ...) and
     answers the device table, the progress table and the table of the download tasks ("tasks"). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/green.tld" prefix="g" %><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>BACnet Discovery</title></head>
<body>
<%@ include file="/_common/lvl5/includes/binders.jsp" %>
<g:messagerealm realmid="bacnetdiscovery"><g:messageregistrant registrantid="bacnetdiscovery"/></g:messagerealm>
</body>
</html>
