<%-- The page of a location with no action set, for a small-text browser. --%>
<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title></title></head><body></body></html>
