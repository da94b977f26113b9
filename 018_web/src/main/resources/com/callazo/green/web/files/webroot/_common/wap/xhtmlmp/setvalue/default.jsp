<%@ include file="/_common/wap/xhtml/setvalue/default.jsp" %>
