<%-- The page a location without pages of its own shows (?wbs=the browser session): the
     location's name. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.core.data.CoreDataSession,com.callazo.green.core.data.CoreNode,com.callazo.green.web.PlatformUserSession" %><%
    PlatformUserSession us = PlatformUserSession.findCurrentSession(request);
    CoreDataSession cs = CoreDataSession.open(us);
    String locationName;
    try {
        CoreNode location = us.getLocationObject().getTreeLocationNode(cs);
        locationName = location.getDisplayPath();
        // a tree's root (the system root) has no display path: its own name, the system's name
        if (locationName.isEmpty())
            locationName = location.getDisplayName();
    } finally {
        cs.close();
    }
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Location</title>
<link rel="stylesheet" type="text/css" href="/_common/lvl5/skin/css/login_page_css.jsp"></head>
<body>
<div id="location"><%= CJIO.html(locationName) %></div>
</body>
</html>
