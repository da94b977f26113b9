<%-- Global copy (?wbs, newdbid = the source node, else the session's current location): the form; with eqdef (the
     definition whose equipment receives the copy), applyloc (where to look for it) and the copy categories
     (parameters=true), the target equipment and a link to copy; with copy=true the copy itself: each value below
     the source equipment goes to the node at the same path below each target. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.callazo.green.common.CJIO,com.callazo.green.core.data.*,com.callazo.green.web.PlatformUserSession,com.callazo.green.web.global.*,com.callazo.green.web.servlets.lvl5.WebBrowserSession" %><%!
    // Copies the values below one node to the nodes of the same names below the other; the count of values changed.
    private static int copyValues(CoreNode from, CoreNode to) {
        int changed = 0;
        for (CoreNode child : from.getChildren()) {
            CoreNode other;
            try {
                other = to.getChild(child.getReferenceName());
            } catch (CoreNotFoundException e) {
                continue;
            }
            String value = child.getValueString();
            if (value.length() > 0 && other.hasEditPriv() && !value.equals(other.getValueString())) {
                other.setValueString(value);
                changed++;
            }
            changed += copyValues(child, other);
        }
        return changed;
    }
%><%
    PlatformUserSession us = PlatformUserSession.findCurrentSession(request);
    if (!us.hasAssociator() && us instanceof WebBrowserSession)
        ((WebBrowserSession) us).updateBinders();
    CoreNode src = us.getCurrentLocation();
    String dbid = request.getParameter("newdbid");
    if (dbid != null)
        src = us.getCoreDataSession().getNode(Long.parseLong(dbid));
    String wbs = request.getParameter("wbs");
    String eqdef = request.getParameter("eqdef");
    String applyloc = request.getParameter("applyloc");
    String self = "/_common/lvl5/global/globalcopy.jsp?wbs=" + CJIO.urlQuery(wbs) + (dbid == null ? "" : "&newdbid=" + CJIO.urlQuery(dbid));
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Global Copy</title></head>
<body>
<% if (eqdef == null) {
    String def = "";
    try {
        def = src.findMyEquipment().getAttribute(CoreNodeConstants.DEFINITION, "");
    } catch (CoreNotFoundException e) {
    } %>
<form method="get" action="/_common/lvl5/global/globalcopy.jsp">
<input type="hidden" name="wbs" value="<%= CJIO.html(wbs) %>">
<% if (dbid != null) { %><input type="hidden" name="newdbid" value="<%= CJIO.html(dbid) %>"><% } %>
<div><%= CJIO.html(src.getDisplayPath()) %></div>
<input type="text" name="eqdef" value="<%= CJIO.html(def) %>">
<input type="text" name="applyloc" value="$geo">
<% for (CopyCategory category : CopyCategory.values()) { %>
<label><input type="checkbox" name="<%= category %>" value="true"> <%= category %></label>
<% } %>
<input type="submit" value="Find">
</form>
<% } else {
    GlobalCopyResultList results = new GlobalCopyResultList(new GlobalCopyRequest(request, (WebBrowserSession) us, src));
    List<CoreNode> targets = results.asList();
    String again = self + "&eqdef=" + CJIO.urlQuery(eqdef) + "&applyloc=" + CJIO.urlQuery(applyloc == null ? "" : applyloc) + results.getParameterList();
    if (results.hasError()) { %>
<%= results.getErrorMessage() %>
<div id="message" class="error">error</div>
<% } else if (!results.isValid()) { %>
<div id="message" class="error"><%= CJIO.html(new com.callazo.green.common.PropertyResource(us.getOperator().getUserLocale(), "StaticText").lookup("No_valid_targets")) %></div>
<% } else if (!"true".equals(request.getParameter("copy"))) { %>
<div id="source"><%= CJIO.html(results.getSrcNode().getPath()) %></div>
<ul id="targets"><% for (CoreNode target : targets) { %><li><%= CJIO.html(target.getPath()) %></li><% } %></ul>
<a id="copy" href="<%= CJIO.html(again + "&copy=true") %>">Copy</a>
<% } else {
    int changed = 0;
    for (CoreNode target : targets) {
        for (CopyCategory category : results.getRequest().getCats()) {
            if (category == CopyCategory.PARAMETERS)
                changed += copyValues(results.getSrcNode(), target);
        }
    } %>
<div id="message" class="done">copied <span id="changed"><%= changed %></span></div>
<ul id="targets"><% for (CoreNode target : targets) { %><li><%= CJIO.html(target.getPath()) %></li><% } %></ul>
<% } } %>
</body>
</html>
