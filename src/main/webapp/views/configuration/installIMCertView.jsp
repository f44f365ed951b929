<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.List, com.belnovia.biz.web.ValidationResponse, com.belnovia.biz.web.ValidationResponse.FieldData" %>
<%-- Forwarded to by InstallIMCertController; the form posts back to the controller's own URL. --%>
<html>
<head><title>Install IM certificate</title></head>
<body>
<h1>Install IM certificate</h1>
<%
	// Errors of the posted certificate, then errors and warnings of the licence it carries.
	for (String name : new String[] { "certValidationResponse", "licenceValidationResponse" }) {
		ValidationResponse validationResponse = (ValidationResponse) request.getAttribute(name);
		if (validationResponse == null) {
			continue;
		}
		for (List<FieldData> errors : validationResponse.getFieldsError().values()) {
			for (FieldData error : errors) {
%>
<p class="error"><%= error.getLocalization() %></p>
<%
			}
		}
		for (List<FieldData> warns : validationResponse.getFieldsWarn().values()) {
			for (FieldData warn : warns) {
%>
<p class="warn"><%= warn.getLocalization() %></p>
<%
			}
		}
	}
%>
<form method="post">
<p>IM certificate (Base64):<br><textarea name="b64cert" rows="20" cols="72"></textarea></p>
<p>Passphrase of the intermediate CA key store: <input type="password" name="pp"></p>
<p><input type="submit" value="Install"></p>
</form>
</body>
</html>
