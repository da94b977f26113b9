<%@ include file="/_common/wap/xhtml/setvalue/list.jsp" %>
