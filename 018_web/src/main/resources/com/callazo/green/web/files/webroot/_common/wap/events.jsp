<%-- The events page of a small-text browser (where the alarm servlets and event actions end up). --%>
<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Events</title></head><body><p>Events</p></body></html>
