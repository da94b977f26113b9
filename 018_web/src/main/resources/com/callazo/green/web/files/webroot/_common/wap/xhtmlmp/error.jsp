<%@ include file="/_common/wap/xhtml/error.jsp" %>
