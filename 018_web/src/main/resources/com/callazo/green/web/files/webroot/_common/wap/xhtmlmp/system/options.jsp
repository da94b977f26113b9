<%@ include file="/_common/wap/xhtml/system/options.jsp" %>
