<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%
	// Reset a user's password: the user by common login (GO), or by name in profiles (SEARCH)
	ArrayList profiles = (ArrayList) TidUtilities.getSessionAttribute(request, "ChangePwdUserProfiles");
	PreviousSearchValues previous = (PreviousSearchValues) TidUtilities.getSessionAttribute(request, "pwdPreviousSrch");
	List chosen = previous == null || previous.getSearchProfiles() == null ? new ArrayList() : Arrays.asList(previous.getSearchProfiles());
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "RESET_USERS_PASSWORD") %></h1>
<p><%= l(labels, "SEARCH_USER_COMMON_NAME_INSTRUCTION") %></p>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="secure/wwu/searchUserCommon/index.jsp">
<input type="hidden" name="currentTask" value="RESET_USERS_PASSWORD">
<input type="hidden" name="sessionId" value="<%= key %>">
<table>
<tr><td><%= l(labels, "COMMON_NAME") %></td><td><input name="CommonName" value="<%= h(previous == null ? "" : previous.getSearchComlogin()) %>">
<button type="submit" name="currentAction" value="GO"><%= l(labels, "GO") %></button></td></tr>
<tr><td><%= l(labels, "SEARCH_CRITERIA_USER_NAME") %></td><td><input name="__USERNAME__" value="<%= h(previous == null ? "" : previous.getSearchFilter()) %>"></td></tr>
<tr><td><%= l(labels, "USER_PROFILES") %></td><td><select name="SearchSelectedUserProfiles" multiple>
<% for (Iterator it = profiles.iterator(); it.hasNext();) {
	String profile = (String) it.next(); %>
<option value="<%= h(profile) %>"<%= chosen.contains(profile) ? " selected" : "" %>><%= h(profile) %></option>
<% } %></select></td></tr>
</table>
<button type="submit" name="currentAction" value="SEARCH"><%= l(labels, "SEARCH") %></button>
<button type="submit" name="currentAction" value="CANCEL"><%= l(labels, "CANCEL") %></button>
</form>
</body></html>
