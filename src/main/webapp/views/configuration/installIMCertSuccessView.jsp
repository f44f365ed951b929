<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Forwarded to by InstallIMCertController once the certificate is installed and its licence accepted. --%>
<html>
<head><title>Install IM certificate</title></head>
<body>
<h1>Install IM certificate</h1>
<p>The IM certificate was installed and its licence accepted.</p>
</body>
</html>
