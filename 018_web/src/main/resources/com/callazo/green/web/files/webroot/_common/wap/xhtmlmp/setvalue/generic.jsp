<%@ include file="/_common/wap/xhtml/setvalue/generic.jsp" %>
