<%@ page contentType="text/html" %>
<html><body><% int x = ; %></body></html>
