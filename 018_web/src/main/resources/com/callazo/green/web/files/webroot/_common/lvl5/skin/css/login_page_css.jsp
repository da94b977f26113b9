<%@ page contentType="text/css; charset=UTF-8" %>
body { font-family: Arial, Helvetica, sans-serif; font-size: 12px; margin: 20px; }
.bigText { font-size: 18px; font-weight: bold; }
.normText { font-size: 12px; }
.failure { color: #a00000; font-weight: bold; margin: 10px 0; }
