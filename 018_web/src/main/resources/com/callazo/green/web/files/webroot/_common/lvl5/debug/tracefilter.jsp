<%-- The web trace (?wbs=the browser session): starts the session's trace buffer, sets the level of a
     traced class (posted to the webtrace servlet) and shows the lines it polls from there. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.web.PlatformUserSession,com.callazo.green.web.servlets.lvl5.WebTraceServlet" %><%
    PlatformUserSession us = PlatformUserSession.findCurrentSession(request);
    if (WebTraceServlet.getWebTraceSession(us) == null)
        WebTraceServlet.makeWebTraceSession(us);
    String error = request.getParameter("error");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Trace</title></head>
<body>
<% if (error != null) { %><div id="error">No traced class <%= CJIO.html(error) %></div><% } %>
<form method="post" action="/_common/servlet/lvl5/webtrace?wbs=<%= us.getId() %>">
<input type="text" name="className">
<label><input type="radio" name="radio" value="off">off</label>
<label><input type="radio" name="radio" value="general" checked>general</label>
<label><input type="radio" name="radio" value="detail">detail</label>
<label><input type="radio" name="radio" value="verbose">verbose</label>
<label><input type="checkbox" name="msec" value="true">msec</label>
<input type="hidden" name="scroll" value="<%= CJIO.html(request.getParameter("scroll")) %>">
<input type="submit" value="Apply">
</form>
<pre id="lines"></pre>
<script>
(function poll() {
  var x = new XMLHttpRequest();
  x.open("GET", "/_common/servlet/lvl5/webtrace?wbs=<%= us.getId() %>");
  x.onload = function () {
    if (x.status == 200) {
      var lines = eval(x.responseText), out = document.getElementById("lines");
      for (var i = 0; i < lines.length; i++)
        out.appendChild(document.createTextNode(new Date(lines[i].time).toISOString() + " " + lines[i].source + " " + lines[i].msg + "\n"));
    }
    setTimeout(poll, 1000);
  };
  x.send();
})();
</script>
</body>
</html>
