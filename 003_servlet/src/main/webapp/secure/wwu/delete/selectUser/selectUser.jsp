<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%
	ArrayList matches = (ArrayList) TidUtilities.getSessionAttribute(request, "SearchMatches");
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "DELETE_USERS") %>: <%= l(labels, "USER_SELECTION") %></h1>
<p><%= l(labels, "DELETE_USERS_USER_SELECTION_INSTRUCTION") %></p>
<%-- the servlet reads the picked rows as one list, "0,2," --%>
<form method="post" action="<%= ctx %>/TimServlet" onsubmit="var s = ''; var p = this.elements['pick']; if (p.length == null) p = [p]; for (var i = 0; i < p.length; i++) if (p[i].checked) s += p[i].value + ','; this.SelectedUsersIndices.value = s;">
<input type="hidden" name="currentJSP" value="secure/wwu/delete/selectUser/selectUser.jsp">
<input type="hidden" name="currentTask" value="DELETE_USERS">
<input type="hidden" name="sessionId" value="<%= key %>">
<input type="hidden" name="SelectedUsersIndices" value="">
<table>
<tr><th></th><th><%= l(labels, "USERNAME") %></th><th><%= l(labels, "USER_PROFILE") %></th><th><%= l(labels, "COMMON_NAME") %></th></tr>
<% for (int i = 0; matches != null && i < matches.size(); i++) {
	HashMap match = (HashMap) matches.get(i); %>
<tr><td><input type="checkbox" name="pick" value="<%= i %>"></td>
<td><%= h(match.get("real_name")) %></td><td><%= h(match.get("user_profile")) %></td><td><%= h(match.get("sso_login")) %></td></tr>
<% } %>
</table>
<button type="submit" name="currentAction" value="DELETE"><%= l(labels, "DELETE") %></button>
<a href="../../../welcome.jsp?sessionId=<%= key %>"><%= l(labels, "CANCEL") %></a>
</form>
</body></html>
