<%-- The page of an equipment or a device (?wbs, and the common header's options buttonColor, pagetype, skipPM): the
     location's data bound, its common header opened, and the realm "equipment" whose registrant "primitive" brings the
     header's items with the page's updates (window.processHeaderChanges). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/green.tld" prefix="g" %><%@ include file="/_common/lvl5/includes/binders.jsp" %><%@ include file="/_common/lvl5/includes/commonheader.jsp" %><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Equipment</title></head>
<body>
<g:messagerealm realmid="equipment"><g:messageregistrant registrantid="primitive"/></g:messagerealm>
</body>
</html>
