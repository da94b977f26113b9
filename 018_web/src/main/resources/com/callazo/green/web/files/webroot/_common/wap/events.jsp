<%-- The events page of a small-text browser (where the alarm servlets and event actions end up): the way to the alarm menu and list. --%>
<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Events</title></head><body><p>Events</p>
<a href="<%= response.encodeURL("/_common/servlet/wap/alarmlist") %>">Alarms</a><br/>
<a href="<%= response.encodeURL("/_common/servlet/wap/alarms") %>">Menu</a>
</body></html>
