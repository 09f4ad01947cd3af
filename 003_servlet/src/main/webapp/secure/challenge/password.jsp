<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%@ page import="com.ibm.bim.servlet.accountSchema.AccountType" %><%
	// configure: store the answers; challenge: answer to sign on without the password
	boolean configure = "configure".equals(request.getParameter("ConfigureOrChallenge"));
	AccountType questions = (AccountType) TidUtilities.getSessionAttribute(request, "PasswordChallengeQandA");
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, configure ? "PASSWORD_CONFIG" : "PASSWORD_CHALLENGE") %></h1>
<p><%= l(labels, configure ? "SIGN_ON_CONFIGURE_PASSWORD_CHALLENGE_INSTRUCTION" : "PASSWORD_CHALLENGE_INSTRUCTION") %></p>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="secure/challenge/password.jsp?ConfigureOrChallenge=<%= configure ? "configure" : "challenge" %>">
<input type="hidden" name="sessionId" value="<%= key %>">
<h2><%= l(labels, "PASSWORD_CHALLENGE_ATTRIBUTES") %></h2>
<table>
<% for (Iterator it = questions.iterator(); it.hasNext();) {
	HashMap q = (HashMap) it.next(); %>
<tr><td><%= schemaLabel(q.get("label"), request.getLocale()) %></td>
<td><input name="<%= h(q.get("name")) %>" value=""></td></tr>
<% } %>
</table>
<button type="submit" name="currentAction" value="OK"><%= l(labels, "OK") %></button>
<% if (configure) { %><a href="../wrapper.jsp?sessionId=<%= key %>"><%= l(labels, "CANCEL") %></a><% } %>
</form>
</body></html>
