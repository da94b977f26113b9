<%-- Follows a link of a small-screen view (?follow=URL on this server). --%>
<%
String follow = request.getParameter("follow");
if (follow == null || !follow.startsWith("/") || follow.startsWith("//"))
    follow = "/";
response.sendRedirect(response.encodeRedirectURL(follow));
%>
