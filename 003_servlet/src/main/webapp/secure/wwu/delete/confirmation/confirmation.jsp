<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%
	ArrayList users = (ArrayList) TidUtilities.getSessionAttribute(request, "DeleteUsers");
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "CONFIRM_DELETION") %></h1>
<p><%= l(labels, "DELETE_USERS_CONFIRMATION_INSTRUCTION") %></p>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="secure/wwu/delete/confirmation/confirmation.jsp">
<input type="hidden" name="sessionId" value="<%= key %>">
<table>
<tr><th><%= l(labels, "USERNAME") %></th><th><%= l(labels, "USER_PROFILE") %></th><th><%= l(labels, "COMMON_NAME") %></th></tr>
<% for (int i = 0; users != null && i < users.size(); i++) {
	HashMap user = (HashMap) users.get(i); %>
<tr><td><%= h(user.get("real_name")) %></td><td><%= h(user.get("user_profile")) %></td><td><%= h(user.get("sso_login")) %></td></tr>
<% } %>
</table>
<button type="submit" name="currentAction" value="DELETE"><%= l(labels, "DELETE") %></button>
<a href="../../../welcome.jsp?sessionId=<%= key %>"><%= l(labels, "CANCEL") %></a>
</form>
</body></html>
