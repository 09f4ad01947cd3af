<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%@ page import="com.ibm.bim.servlet.domainRole.*" %><%
	// The roles of one user or security profile; the administrator sets each
	// role it may delegate to none, granted, or granted and delegable
	boolean user = "userRoleDescriptor".equals(request.getParameter("SelectedRoleDescriptor"));
	String descriptor = user ? "userRoleDescriptor" : "secRoleDescriptor";
	String stored = user ? "SelectedUserProfileName" : "SelectedSecProfileName";
	if (request.getParameter("SelectedProfileName") != null)
		TidUtilities.setSessionAttribute(request, stored, request.getParameter("SelectedProfileName"));
	String profile = (String) TidUtilities.getSessionAttribute(request, stored);
	DomainRole domain = null;
	for (Iterator it = ((ArrayList) TidUtilities.getSessionAttribute(request, descriptor)).iterator(); it.hasNext();) {
		DomainRole d = (DomainRole) it.next();
		if (d.getDomainName().equals(profile))
			domain = d;
	}
	String kind = user ? "USER_PROFILE" : "SECURITY_PROFILE";
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "CHANGE_USER_AUTHORIZATIONS_" + kind) %></h1>
<p><%= l(labels, "CHANGE_USER_AUTHORIZATIONS_PROFILE_INSTRUCTION") %></p>
<%@ include file="/WEB-INF/target.jspf" %>
<p><%= l(labels, "AZN_" + kind) %>: <%= h(profile) %></p>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="secure/wwu/authorizations/general/selectedProfile/index.jsp?SelectedRoleDescriptor=<%= descriptor %>">
<input type="hidden" name="SelectedRoleDescriptor" value="<%= descriptor %>">
<input type="hidden" name="sessionId" value="<%= key %>">
<table>
<tr><th><%= l(labels, "AUTHORIZATION") %></th><th><%= l(labels, "AUTHORIZATION_LEVEL") %></th></tr>
<% int n = 0;
for (Iterator it = domain.getRoles().iterator(); it.hasNext();) {
	Role role = (Role) it.next();
	int level = !role.getUserHasRole() ? 0 : role.getUserDelegable() ? 2 : 1;
	String[] texts = { role.getLocalizedNone(), role.getLocalizedRoleName(), role.getLocalizedRoleNameAndDelegable() };
	if (!role.getAdminDelegable()) { %>
<tr><td><%= h(role.getLocalizedRoleName()) %></td><td><%= h(texts[level]) %></td></tr>
<% continue; } %>
<tr><td><%= h(role.getLocalizedRoleName()) %>
<input type="hidden" name="editableRole<%= n %>RoleName" value="<%= h(role.getLocalizedRoleName()) %>">
<input type="hidden" name="editableRole<%= n %>Selected" value="<%= level %>"></td>
<td><select name="editableRole<%= n %>">
<% for (int v = 0; v < 3; v++) { %><option value="<%= v %>"<%= v == level ? " selected" : "" %>><%= h(texts[v]) %></option><% } %>
</select></td></tr>
<% n++; } %>
</table>
<input type="hidden" name="numberOfEditableRoles" value="<%= n %>">
<button type="submit" name="currentAction" value="OK"><%= l(labels, "OK") %></button>
<a href="../index.jsp?sessionId=<%= key %>"><%= l(labels, "CANCEL") %></a>
</form>
</body></html>
