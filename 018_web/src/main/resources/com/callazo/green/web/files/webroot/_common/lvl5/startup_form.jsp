<%-- First-time setup, step 3 (?language=): the system's name, date and time formats and the first
     operator (an installer), whose password is sent encoded (CJMaker.makeString, see
     SimpleConverter). The form is sent back here (setup=1); StartupProcessor does the setup, and
     the login page follows. A failure shows its message above the form. After a restore from
     backup (data/restore_mode) the login leads here with the operator's login name (&name=). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.core.data.CoreDataSession,com.callazo.green.web.startup.StartupInfo,com.callazo.green.web.startup.StartupProcessor" %><%
    StartupInfo info;
    CoreDataSession cs = CoreDataSession.open(1);
    try {
        info = StartupProcessor.createStartupInfo(cs);
    } finally {
        cs.close();
    }
    info.setDateFormat("1");
    info.setTimeFormat("1");
    StartupProcessor.updateStartupInfo(info, request.getParameterMap());
    String failure = null;
    if ("POST".equals(request.getMethod()) && "1".equals(request.getParameter("setup"))) {
        failure = new StartupProcessor(info).process();
        if (failure.isEmpty()) {
            response.sendRedirect("/~index");
            return;
        }
    }
    // the operator sent back by a refused setup, else the one logged in for a restore (&name=)
    String name = request.getParameter("userId") != null ? request.getParameter("userId") : request.getParameter("name");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Setup</title>
<link rel="stylesheet" type="text/css" href="/_common/lvl5/skin/css/login_page_css.jsp">
<script src="/_common/cjmaker.js"></script></head>
<body>
<% if (failure != null) { %><div class="failure" id="failure"><%= CJIO.html(failure) %></div><% } %>
<form method="post" action="/_common/lvl5/startup_form.jsp"
      onsubmit="var p = document.getElementById('password'); if (p.value != document.getElementById('again').value) { alert('The passwords differ'); return false; } p.value = CJMaker.makeString(p.value); document.getElementById('again').value = '';">
  <input type="hidden" name="setup" value="1">
  <input type="hidden" name="language" value="<%= CJIO.html(info.getLanguage()) %>">
  <div>System name: <input type="text" name="systemName" value="<%= info.getSystemName() == null ? "" : CJIO.html(info.getSystemName()) %>"></div>
  <div>Date format: <select name="dateFormat"><option value="1">month/day/year</option><option value="2">day/month/year</option><option value="3">year/month/day</option></select></div>
  <div>Time format: <select name="timeFormat"><option value="1">12-hour</option><option value="0">24-hour</option></select></div>
  <div>Operator: <input type="text" name="userId" value="<%= name == null ? "" : CJIO.html(name) %>"></div>
  <div>Password: <input id="password" type="password" name="password" autocomplete="off"></div>
  <div>Again: <input id="again" type="password" autocomplete="off"></div>
  <div><input type="submit" value="Set up"></div>
</form>
</body>
</html>
