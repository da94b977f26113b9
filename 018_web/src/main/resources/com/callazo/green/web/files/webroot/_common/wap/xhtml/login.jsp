<%-- The small-screen login (XHTML): user and password go to the login servlet. --%><%@ page contentType="text/html; charset=UTF-8" %><html><head><title>Login</title></head><body>
<form method="post" action="/_common/servlet/wap/login">
<p>User <input name="user" type="text"/></p>
<p>Password <input name="pwd" type="password"/></p>
<p><input type="submit" value="Login"/></p>
</form></body></html>
