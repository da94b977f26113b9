<%-- The upload form (?wbs&filetype) and the answer to an upload (UploadServlet forwards here with the handler's UploadResponse in the
     request attribute "upload_response"): its message, and when the operator must confirm, a link
     that sends the upload on with confirmed=true. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.PlatformUserSession,com.callazo.green.web.servlets.lvl5.UploadResponse,com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%
    UploadResponse r = (UploadResponse) request.getAttribute("upload_response");
    if (r == null) {
        // the form: the upload goes to the session's current location, so its data is bound here
        PlatformUserSession us = PlatformUserSession.findCurrentSession(request);
        if (!us.hasAssociator() && us instanceof WebBrowserSession)
            ((WebBrowserSession) us).updateBinders();
    }
    String wbs = request.getParameter("wbs");
    String tempName = request.getParameter("tempName");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Upload</title></head>
<body>
<% if (r == null) { %>
<form method="post" enctype="multipart/form-data" action="/_common/servlet/lvl5/uploadfile">
<input type="hidden" name="wbs" value="<%= CJIO.html(wbs) %>">
<input type="text" name="fileType" value="<%= CJIO.html(request.getParameter("filetype")) %>">
<input type="file" name="file"> <input type="submit" value="Upload">
</form>
<% } else { %>
<div id="message" class="<%= r.isError() ? "error" : (r.isConfirm() ? "confirm" : "done") %>"><%= CJIO.html(r.getMessage()) %></div>
<% if (r.getUploadedFile() != null) { %><div id="file"><%= CJIO.html(r.getUploadedFile().getAbsolutePath()) %></div><% } %>
<% if (r.isConfirm() && tempName != null) { %>
<a id="confirm" href="/_common/servlet/lvl5/uploadfile?confirmed=true&amp;wbs=<%= CJIO.urlQuery(wbs) %>&amp;tempName=<%= CJIO.urlQuery(tempName) %>">Continue</a>
<% } } %>
</body>
</html>
