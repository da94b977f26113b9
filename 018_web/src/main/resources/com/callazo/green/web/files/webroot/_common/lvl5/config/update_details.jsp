<%-- The update file to confirm (SystemUpdateHandler forwards here with the upload's fields: ?wbs, path = the update file,
     tempName = where it waits): links that apply the update or cancel it. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO" %><%
    String apply = "/_common/servlet/lvl5/uploadupdate?confirmed=true&wbs=" + CJIO.urlQuery(request.getParameter("wbs"))
            + "&tempName=" + CJIO.urlQuery(request.getParameter("tempName"));
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Update</title></head>
<body>
<div id="path"><%= CJIO.html(request.getParameter("path")) %></div>
<a id="apply" href="<%= CJIO.html(apply) %>">Apply</a>
<a id="cancel" href="<%= CJIO.html(apply + "&updateType=cancel") %>">Cancel</a>
</body>
</html>
