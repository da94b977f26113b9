<%-- The small-screen login (WML): user and password go to the login servlet. --%><%@ page contentType="text/vnd.wap.wml; charset=UTF-8" %><?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN" "http://www.wapforum.org/DTD/wml_1.1.xml">
<wml><card id="login" title="Login"><p>User <input name="user" type="text"/></p>
<p>Password <input name="pwd" type="password"/></p>
<p><anchor>Login<go href="/_common/servlet/wap/login" method="post"><postfield name="user" value="$(user)"/><postfield name="pwd" value="$(pwd)"/></go></anchor></p>
</card></wml>
