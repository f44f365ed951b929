<%@ page pageEncoding="UTF-8"
	import="java.util.List, com.belnovia.biz.web.ValidationResponse, com.belnovia.biz.web.ValidationResponse.FieldData, com.belnovia.biz.web.mvc.controller.LicenceInfoController.LicenceUsageInfo" %>
<%-- Included by LicenceInfoController into another page, so it writes a fragment only. --%>
<div class="licenceInfo">
<%
	ValidationResponse validationResponse = (ValidationResponse) request.getAttribute("licenceValidationResponse");
	if (validationResponse != null) {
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
	LicenceUsageInfo usageInfo = (LicenceUsageInfo) request.getAttribute("licUsageInfo");
	if (usageInfo != null) {
%>
<table>
<tr><td>Users in use</td><td><%= usageInfo.getUsedUsers() %></td></tr>
<tr><td>Users allowed</td><td><%= usageInfo.getAllowedUsers() %></td></tr>
<tr><td>Users left</td><td><%= usageInfo.getUsersLeft() %></td></tr>
<tr><td>Licence expires</td><td><%= usageInfo.getLicExpirationDate() %></td></tr>
<tr><td>Days left</td><td><%= usageInfo.getLicExpirationDaysLeft() %></td></tr>
</table>
<%
	}
%>
</div>
