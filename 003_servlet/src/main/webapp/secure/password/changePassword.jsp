<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%
	// RESET_USERS_PASSWORD: an administrator sets the chosen user's password;
	// CHANGE_MY_PASSWORD: the user changes its own
	boolean reset = "RESET_USERS_PASSWORD".equals(request.getParameter("currentTask"));
	String task = reset ? "RESET_USERS_PASSWORD" : "CHANGE_MY_PASSWORD";
	String which = reset ? "RESET_WHICH_PASSWORD" : "CHANGE_WHICH_PASSWORD";
	String chosen = (String) TidUtilities.getSessionAttribute(request, which);
	String[] accounts = (String[]) TidUtilities.getSessionAttribute(request, "accountSelect");
	List picked = accounts == null ? new ArrayList() : Arrays.asList(accounts);
	ArrayList pwdTypes = (ArrayList) application.getAttribute("PwdTypes");
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, task) %></h1>
<p><%= l(labels, task + "_ACCOUNTS_INSTRUCTION") %></p>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="secure/password/changePassword.jsp?currentTask=<%= task %>">
<input type="hidden" name="sessionId" value="<%= key %>">
<table>
<% if (reset) { %>
<tr><td><%= l(labels, "COMMON_NAME") %></td><td><%= h(TidUtilities.getSessionAttribute(request, "CommonName")) %></td></tr>
<% } else { %>
<tr><td><%= l(labels, "OLD_PASSWORD") %></td><td><input type="password" name="OLD_PASSWORD"></td></tr>
<% } %>
<tr><td></td><td><input type="radio" name="<%= which %>" value="COMMON_PASSWORD"<%= "ACCOUNTS_PASSWORD".equals(chosen) ? "" : " checked" %>>
<%= l(labels, reset ? "RESET_COMMON_PASSWORD" : "CHANGE_COMMON_PASSWORD") %></td></tr>
<tr><td></td><td><input type="radio" name="<%= which %>" value="ACCOUNTS_PASSWORD"<%= "ACCOUNTS_PASSWORD".equals(chosen) ? " checked" : "" %>>
<%= l(labels, reset ? "RESET_ACCOUNTS_PASSWORD" : "CHANGE_ACCOUNTS_PASSWORD") %></td></tr>
<tr><td><%= l(labels, "ACCOUNTS") %></td><td>
<% for (Iterator it = pwdTypes.iterator(); it.hasNext();) {
	HashMap type = (HashMap) it.next(); %>
<input type="checkbox" name="accountSelect" value="<%= h(type.get("name")) %>"<%= picked.contains(type.get("name")) ? " checked" : "" %>> <%= schemaLabel(type, request.getLocale()) %>
<% } %></td></tr>
<% if (reset) { %>
<tr><td></td><td><input type="checkbox" name="EXPIRE_FIRST_TIME" value="checked"<%= TidUtilities.getSessionAttribute(request, "EXPIRE_FIRST_TIME") != null ? " checked" : "" %>> <%= l(labels, "EXPIRE_FIRST_TIME") %></td></tr>
<% } %>
<tr><td><%= l(labels, "NEW_PASSWORD") %></td><td><input type="password" name="NEW_PASSWORD"></td></tr>
<tr><td><%= l(labels, "CONFIRM_PASSWORD") %></td><td><input type="password" name="CONFIRM_PASSWORD"></td></tr>
</table>
<button type="submit" name="currentAction" value="CHANGE"><%= l(labels, "CHANGE") %></button>
<button type="submit" name="currentAction" value="CANCEL"><%= l(labels, "CANCEL") %></button>
</form>
</body></html>
