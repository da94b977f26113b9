<%@ page contentType="text/css; charset=UTF-8" %>
/* the styles of the controls on the properties pages (the mismatch and parameter details) */
table { border-collapse: collapse; }
td, th { padding: 2px 6px; text-align: left; }
