<%-- Change the password of the operator who logs in (the login name is in the HTTP session as
     "username"), or of the operator logged in (?wbs=the browser session); the new password is sent
     encoded (CJMaker.makeString, see SimpleConverter). A failed change comes back here with the
     error's number in the session as "error_code". --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.common.ErrorNumber,com.callazo.green.web.PlatformUserSession" %><%
    Object errorCode = session.getAttribute("error_code");
    session.removeAttribute("error_code");
    if (request.getParameter("wbs") != null)
        session.setAttribute("username", PlatformUserSession.findCurrentSession(request).getOperator().getLoginName());
    Object user = session.getAttribute("username");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Change password</title>
<link rel="stylesheet" type="text/css" href="/_common/lvl5/skin/css/login_page_css.jsp">
<script src="/_common/cjmaker.js"></script></head>
<body>
<% if (errorCode != null) { %><div class="failure" id="error" data-code="<%= errorCode %>"><%= CJIO.html(ErrorNumber.numberToText((Integer) errorCode)) %></div><% } %>
<form method="post" action="/_common/servlet/lvl5/changepassword"
      onsubmit="var p = document.getElementById('pass'); if (p.value != document.getElementById('again').value) { alert('The passwords differ'); return false; } p.value = CJMaker.makeString(p.value); document.getElementById('again').value = '';">
  <input type="hidden" name="user" value="<%= user == null ? "" : CJIO.html(user.toString()) %>">
  <div>New password: <input id="pass" type="password" name="pass" autocomplete="off"></div>
  <div>Again: <input id="again" type="password" autocomplete="off"></div>
  <div><input type="submit" value="Change"></div>
</form>
</body>
</html>
