<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%
	// CREATE_USER: the profile to create a user in; UPDATE_MY_ACCOUNT: which of my accounts to update
	boolean create = !"UPDATE_MY_ACCOUNT".equals(request.getParameter("currentTask"));
	String task = create ? "CREATE_USER" : "UPDATE_MY_ACCOUNT";
	ArrayList profiles = (ArrayList) TidUtilities.getSessionAttribute(request, create ? "CreateUsersUserProfiles" : "umaProfiles");
	if (create) {
		if (profiles != null && profiles.size() == 1)
			TidUtilities.setSessionAttribute(request, "createUsersSingleProfile", "true");
		else
			TidUtilities.removeSessionAttribute(request, "createUsersSingleProfile");
	}
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "PROFILE_SELECTION") %>: <%= l(labels, task) %></h1>
<p><%= l(labels, task + "_PROFILE_SELECTION_INSTRUCTION") %></p>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="secure/selectProfile/selectProfile.jsp?currentTask=<%= task %>">
<input type="hidden" name="sessionId" value="<%= key %>">
<%= l(labels, "USER_PROFILE") %>
<select name="UserProfile">
<% for (Iterator it = profiles.iterator(); it.hasNext();) {
	String profile = (String) it.next(); %>
<option value="<%= h(profile) %>"><%= h(profile) %></option>
<% } %></select>
<button type="submit" name="currentAction" value="OK"><%= l(labels, "OK") %></button>
<a href="../welcome.jsp?sessionId=<%= key %>"><%= l(labels, "CANCEL") %></a>
</form>
</body></html>
