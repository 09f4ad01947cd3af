<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%
	// Picks one of the users that the search found, for the task
	String task = request.getParameter("currentTask");
	boolean reset = "RESET_USERS_PASSWORD".equals(task);
	ArrayList matches = (ArrayList) TidUtilities.getSessionAttribute(request, "SearchMatches");
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "USER_SELECTION") %></h1>
<p><%= l(labels, task + "_USER_SELECTION_INSTRUCTION") %></p>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="secure/wwu/selectUser/index.jsp?currentTask=<%= h(task) %>">
<input type="hidden" name="currentTask" value="<%= h(task) %>">
<input type="hidden" name="sessionId" value="<%= key %>">
<table>
<tr><th></th><th><%= l(labels, "USERNAME") %></th><th><%= l(labels, "USER_PROFILE") %></th><th><%= l(labels, "COMMON_NAME") %></th></tr>
<% for (int i = 0; matches != null && i < matches.size(); i++) {
	HashMap match = (HashMap) matches.get(i); %>
<tr><td><input type="radio" name="SelectedUserNameAndProfileIndex" value="<%= i %>"<%= i == 0 ? " checked" : "" %>></td>
<td><%= h(match.get("real_name")) %></td><td><%= h(match.get("user_profile")) %></td><td><%= h(match.get("sso_login")) %></td></tr>
<% } %>
</table>
<% if (reset) { %>
<button type="submit" name="currentAction" value="SELECT"><%= l(labels, "SELECT") %></button>
<button type="submit" name="currentAction" value="SEARCH"><%= l(labels, "SEARCH") %></button>
<button type="submit" name="currentAction" value="CANCEL"><%= l(labels, "CANCEL") %></button>
<% } else { %>
<button type="submit" name="currentAction" value="MANAGE"><%= l(labels, "MANAGE") %></button>
<a href="../searchUser/index.jsp?currentTask=<%= h(task) %>&amp;sessionId=<%= key %>"><%= l(labels, "BACK") %></a>
<a href="../../welcome.jsp?sessionId=<%= key %>"><%= l(labels, "CANCEL") %></a>
<% } %>
</form>
</body></html>
