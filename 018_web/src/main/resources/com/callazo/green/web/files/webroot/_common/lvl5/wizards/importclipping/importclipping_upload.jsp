<%-- The import clipping wizard's page of the clipping file taken (?wbs): Next imports it into the system. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.PlatformUserSession,com.callazo.green.web.wizards.WebWizard,com.callazo.green.web.wizards.clipping.ClippingImportWebWizard" %><%
    PlatformUserSession us = PlatformUserSession.findCurrentSession(request);
    ClippingImportWebWizard wizard = (ClippingImportWebWizard) WebWizard.getInstance((com.callazo.green.web.servlets.lvl5.WebBrowserSession) us);
    String wbs = String.valueOf(us.getId());
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Import clipping</title></head>
<body>
<div id="file"><%= CJIO.html(wizard.getClippingFileName()) %></div>
<a id="next" href="/_common/servlet/lvl5/importclipping?wbs=<%= CJIO.urlQuery(wbs) %>&amp;action=next">Next</a>
<a id="cancel" href="/_common/servlet/lvl5/importclipping?wbs=<%= CJIO.urlQuery(wbs) %>&amp;action=cancel">Cancel</a>
</body>
</html>
