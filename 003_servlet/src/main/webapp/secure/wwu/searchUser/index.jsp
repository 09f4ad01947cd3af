<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%
	// Finds users for a task by name in profiles. The task comes with the link;
	// a message's link back has none, so the page keeps the last one.
	String task = request.getParameter("currentTask");
	if (task == null)
		task = (String) TidUtilities.getSessionAttribute(request, "searchUserTask");
	TidUtilities.setSessionAttribute(request, "searchUserTask", task);
	String[][] lists = { { "MANAGE_USERS", "ManageUsersUserProfiles", "manageUsersPreviousSrch" },
		{ "DELETE_USERS", "DeleteUsersUserProfiles", "deleteUsersPreviousSrch" },
		{ "CHANGE_USER_AUTHORIZATIONS", "ManageRolesUserProfiles", "rolesPreviousSrch" },
		{ "MANAGE_SECURITY_MEMBERSHIP", "ManageSecgrpUserProfiles", "secPreviousSrch" } };
	ArrayList profiles = new ArrayList();
	PreviousSearchValues previous = null;
	for (int i = 0; i < lists.length; i++) {
		if (lists[i][0].equals(task)) {
			profiles = (ArrayList) TidUtilities.getSessionAttribute(request, lists[i][1]);
			previous = (PreviousSearchValues) TidUtilities.getSessionAttribute(request, lists[i][2]);
		}
	}
	List chosen = previous == null || previous.getSearchProfiles() == null ? new ArrayList() : Arrays.asList(previous.getSearchProfiles());
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, task) %></h1>
<h2><%= l(labels, "SEARCH_USER_PROFILE_SELECTION") %></h2>
<p><%= l(labels, "SEARCH_USER_PROFILE_SELECTION_INSTRUCTION") %></p>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="secure/wwu/searchUser/index.jsp">
<input type="hidden" name="currentTask" value="<%= h(task) %>">
<input type="hidden" name="sessionId" value="<%= key %>">
<table>
<tr><td><%= l(labels, "SEARCH_CRITERIA_USER_NAME") %></td><td><input name="__USERNAME__" value="<%= h(previous == null ? "" : previous.getSearchFilter()) %>"></td></tr>
<tr><td><%= l(labels, "USER_PROFILES") %></td><td><select name="SearchSelectedUserProfiles" multiple>
<% for (Iterator it = profiles.iterator(); it.hasNext();) {
	String profile = (String) it.next(); %>
<option value="<%= h(profile) %>"<%= chosen.contains(profile) ? " selected" : "" %>><%= h(profile) %></option>
<% } %></select></td></tr>
</table>
<button type="submit" name="currentAction" value="SEARCH"><%= l(labels, "SEARCH") %></button>
<a href="../../welcome.jsp?sessionId=<%= key %>"><%= l(labels, "CANCEL") %></a>
</form>
</body></html>
