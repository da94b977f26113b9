<%-- The import clipping wizard's page while the clipping is imported (?wbs): the registrant "clippingimport" tells how far the
     import is (importing, finished, error), "clippingpostimport" what it went past; an error of the import is shown. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.PlatformUserSession,com.callazo.green.web.wizards.WebWizard,com.callazo.green.web.wizards.clipping.ClippingImportWebWizard" %><%@ taglib uri="/WEB-INF/green.tld" prefix="g" %><%
    PlatformUserSession us = PlatformUserSession.findCurrentSession(request);
    ClippingImportWebWizard wizard = (ClippingImportWebWizard) WebWizard.getInstance((com.callazo.green.web.servlets.lvl5.WebBrowserSession) us);
    String error = wizard.getLibraryContainer().getError();
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Import clipping</title></head>
<body>
<g:messagerealm realmid="clippingimport"><g:messageregistrant registrantid="clippingimport"/><g:messageregistrant registrantid="clippingpostimport"/></g:messagerealm>
<div id="file"><%= CJIO.html(wizard.getClippingFileName()) %></div>
<% if (error != null) { %><div id="message" class="error"><%= CJIO.html(error) %></div><% } %>
</body>
</html>
