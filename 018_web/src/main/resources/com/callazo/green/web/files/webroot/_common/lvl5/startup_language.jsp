<%-- First-time setup, step 1 (when more than one language is known): the language of the setup
     and of the first operator; each leads to the licence page. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.callazo.green.common.CJIO,com.callazo.green.common.LanguageManager,com.callazo.green.core.data.CoreLanguageManager" %><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Setup</title>
<link rel="stylesheet" type="text/css" href="/_common/lvl5/skin/css/login_page_css.jsp"></head>
<body>
<ul id="languages">
<% for (LanguageManager.LangInfo lang : CoreLanguageManager.getCoreLanguageManager().getKnownLanguages()) { %>
  <li><a href="/_common/lvl5/startup_license.jsp?language=<%= CJIO.urlQuery(lang.getLangExt()) %>"><%= CJIO.html(lang.getDisplayName(lang.getLangLocale())) %></a></li>
<% } %>
</ul>
</body>
</html>
