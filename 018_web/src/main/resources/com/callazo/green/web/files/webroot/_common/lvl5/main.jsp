<%-- The page an operator lands on after the login (?wbs=the browser session): the operator and the
     location the session starts at, with the operator's links. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.core.data.CoreDataSession,com.callazo.green.core.data.CoreNode,com.callazo.green.web.PlatformUserSession" %><%
    PlatformUserSession us = PlatformUserSession.findCurrentSession(request);
    CoreDataSession cs = CoreDataSession.open(us);
    CoreNode location;
    String locationName;
    try {
        location = us.getLocationObject().getTreeLocationNode(cs);
        locationName = location.getDisplayPath();
        // a tree's root (the system root) has no display path: its own name, the system's name
        if (locationName.isEmpty())
            locationName = location.getDisplayName();
    } finally {
        cs.close();
    }
    String wbs = CJIO.urlQuery(String.valueOf(us.getId()));
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><%= CJIO.html(us.getOperator().getDisplayName()) %></title>
<link rel="stylesheet" type="text/css" href="/_common/lvl5/skin/css/login_page_css.jsp"></head>
<body>
<div id="operator" data-login="<%= CJIO.html(us.getOperator().getLoginName()) %>"><%= CJIO.html(us.getOperator().getDisplayName()) %></div>
<div id="location" data-path="<%= CJIO.html(location.getPath()) %>"><%= CJIO.html(locationName) %></div>
<ul>
  <li><a id="changepassword" href="/_common/lvl5/util/changepassword.jsp?wbs=<%= wbs %>">Change password</a></li>
  <li><a id="logout" href="/_common/servlet/lvl5/logout?wbs=<%= wbs %>&amp;menuaction=true">Log out</a></li>
  <li><a id="closesession" href="/_common/servlet/lvl5/closesession?usid=<%= wbs %>">Close session</a></li>
</ul>
</body>
</html>
