<%@ page contentType="text/html; charset=UTF-8" session="true" %><%!
    private static String escape(Object value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
%><!DOCTYPE html>
<html>
<head><title>Login</title></head>
<body>
<% Object error = request.getAttribute("loginerr");
   if (error != null && error.toString().length() > 0) { %>
<p id="loginerr" data-key="<%= escape(request.getAttribute("loginerrkey")) %>"><%= escape(error) %></p>
<% } %>
<% if (request.getUserPrincipal() != null) { %>
<p id="user">Logged in as <%= escape(request.getUserPrincipal().getName()) %></p>
<p><a href="operator/">Operator area</a></p>
<% } else { %>
<form method="post" action="<%= escape(request.getContextPath()) %>/operator/j_security_check">
  <label>Login name <input type="text" name="j_username"></label>
  <label>Password <input type="password" name="j_password"></label>
  <input type="submit" value="Log in">
</form>
<% } %>
</body>
</html>
