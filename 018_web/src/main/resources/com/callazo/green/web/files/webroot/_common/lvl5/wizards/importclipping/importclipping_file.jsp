<%-- The import clipping wizard's first page (?wbs[&restart=true]): it starts the wizard of the session when none runs (or anew when
     asked), and holds the form that uploads the clipping file to the wizard; the error of the last file is shown. The upload's
     progress comes from the registrant "clippingupload". --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.PlatformUserSession,com.callazo.green.web.servlets.lvl5.WebBrowserSession,com.callazo.green.web.wizards.WebWizard,com.callazo.green.web.wizards.clipping.ClippingImportWebWizard" %><%@ taglib uri="/WEB-INF/green.tld" prefix="g" %><%
    WebBrowserSession wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
    WebWizard running = WebWizard.getInstance(wbs);
    if (!(running instanceof ClippingImportWebWizard) || request.getParameter("restart") != null) {
        if (running instanceof ClippingImportWebWizard)
            ((ClippingImportWebWizard) running).close();
        running = new ClippingImportWebWizard(wbs);
    }
    ClippingImportWebWizard wizard = (ClippingImportWebWizard) running;
    // the upload's form fields are not read before the file, so the servlet finds the session here
    session.setAttribute("CLIPPINGSESSIONID", Integer.valueOf(wbs.getId()));
    String error = wizard.getLibraryContainer().getError();
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Import clipping</title></head>
<body>
<g:messagerealm realmid="clippingfile"><g:messageregistrant registrantid="clippingupload"/></g:messagerealm>
<% if (error != null) { %><div id="message" class="error"><%= CJIO.html(error) %></div><% } %>
<form method="post" enctype="multipart/form-data" action="/_common/servlet/lvl5/importclipping">
<input type="file" name="file"> <input type="submit" value="Upload">
</form>
</body>
</html>
