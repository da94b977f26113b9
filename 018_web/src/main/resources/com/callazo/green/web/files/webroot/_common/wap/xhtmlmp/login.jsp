<%@ include file="/_common/wap/xhtml/login.jsp" %>
