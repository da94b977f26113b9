<%-- The start of the pages the server writes itself (the login page). --%><%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<meta charset="UTF-8">
