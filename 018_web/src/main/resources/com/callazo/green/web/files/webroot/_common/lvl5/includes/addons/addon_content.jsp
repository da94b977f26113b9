<%-- The frame of an add-on include: shows the add-on's page (addon: the add-on's web context,
     url: its page with the include's parameters). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%
    String addon = request.getParameter("addon");
    String url = request.getParameter("url");
    if (addon == null || url == null || !url.startsWith("/") || addon.indexOf('/') >= 0) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
    }
    response.sendRedirect("/" + addon + url);
%>
