<%@ page contentType="text/html" %>
<html><body>Hello <%= request.getParameter("name") %>, 1 + 2 = <%= 1 + 2 %></body></html>
