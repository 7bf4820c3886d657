<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>TransKey error</title></head>
<body><p>TransKey could not serve this request.</p></body>
</html>
