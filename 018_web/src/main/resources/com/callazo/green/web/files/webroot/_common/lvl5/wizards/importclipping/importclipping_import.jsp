<%-- The import clipping wizard's page while the clipping is imported (?wbs): the registrant "clippingimport" tells how far the
     import is (importing, finished, error), "clippingpostimport" what it went past; an error of the import is shown. The data set
     "conflicts" lists what it went past (read with the query filter: -1 all, else a severity level) and takes the new
     values that resolve them (sent through the registrant "primitive"). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.PlatformUserSession,com.callazo.green.web.wizards.WebWizard,com.callazo.green.web.wizards.clipping.ClippingImportWebWizard" %><%@ taglib uri="/WEB-INF/green.tld" prefix="g" %><%
    PlatformUserSession us = PlatformUserSession.findCurrentSession(request);
    ClippingImportWebWizard wizard = (ClippingImportWebWizard) WebWizard.getInstance((com.callazo.green.web.servlets.lvl5.WebBrowserSession) us);
    String error = wizard.getLibraryContainer().getError();
    // the wizard's own redirect brought the browser here: the tags take the session found (as on a page the location servlet shows)
    pageContext.setAttribute("usersession", us);
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Import clipping</title></head>
<body>
<%@ include file="/_common/lvl5/includes/binders.jsp" %>
<script>function handleError(row, message) { document.getElementById("conflicterror").textContent = row + ": " + message; }</script>
<g:messagerealm realmid="clippingimport"><g:messageregistrant registrantid="clippingimport"/><g:messageregistrant registrantid="clippingpostimport"/><g:messageregistrant registrantid="primitive"/></g:messagerealm>
<g:xml datasourceid="conflicts" editable="true" datasourceclass="com.callazo.green.web.wizards.clipping.ClippingConflictsDatasource"></g:xml>
<div id="conflicterror"></div>
<div id="file"><%= CJIO.html(wizard.getClippingFileName()) %></div>
<% if (error != null) { %><div id="message" class="error"><%= CJIO.html(error) %></div><% } %>
</body>
</html>
