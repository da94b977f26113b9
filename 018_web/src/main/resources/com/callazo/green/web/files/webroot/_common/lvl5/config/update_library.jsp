<%-- The answer to a library upload (UploadServlet forwards here with the handler's UploadResponse in the request
     attribute "upload_response", ?wbs&filetype&affectall[&tempName]): the upload page's answer. --%><%@ include file="/_common/lvl5/util/uploadfile.jsp" %>
