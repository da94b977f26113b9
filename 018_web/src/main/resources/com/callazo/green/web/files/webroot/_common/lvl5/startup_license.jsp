<%-- First-time setup, step 2 (?language=): the licence agreement (license_agreement.htm of the
     product's bin directory, when there is one); accepting it leads to the setup form. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.util.EULAHelper" %><%
    String language = request.getParameter("language");
    language = language == null ? "" : language;
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Setup</title>
<link rel="stylesheet" type="text/css" href="/_common/lvl5/skin/css/login_page_css.jsp"></head>
<body>
<div id="license"><%= EULAHelper.getLicenseText() %></div>
<p><a id="accept" href="/_common/lvl5/startup_form.jsp?language=<%= CJIO.urlQuery(language) %>">Accept</a></p>
</body>
</html>
