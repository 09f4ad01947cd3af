<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "CHANGE_PASSWORD") %></h1>
<p><%= l(labels, "SIGN_ON_CHANGE_PASSWORD_INSTRUCTION") %></p>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="secure/challenge/chgPassword.jsp">
<input type="hidden" name="sessionId" value="<%= key %>">
<table>
<tr><td><%= l(labels, "NEW_PASSWORD") %></td><td><input type="password" name="NEW_PASSWORD"></td></tr>
<tr><td><%= l(labels, "CONFIRM_PASSWORD") %></td><td><input type="password" name="CONFIRM_PASSWORD"></td></tr>
</table>
<button type="submit" name="currentAction" value="CHANGE"><%= l(labels, "CHANGE") %></button>
</form>
</body></html>
