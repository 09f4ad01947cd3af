<%@ include file="/WEB-INF/head.jspf" %><%
	// A new window key, marked valid in the session, made as the command-line client makes one
	key = "" + System.currentTimeMillis() + (new Random().nextLong() & Long.MAX_VALUE) + ".";
	session.setAttribute(key, "valid");
	session.setAttribute(TidUtilities.buildSessionKey("locale", key), request.getLocale());
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "SIGN_ON_HEADER") %></h1>
<p><%= h(ConfigInfo.getLoginBanner()) %></p>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="signOn.jsp">
<input type="hidden" name="sessionId" value="<%= key %>">
<table>
<tr><td><%= l(labels, "USERNAME") %></td><td><input name="__USERNAME__"></td></tr>
<tr><td><%= l(labels, "PASSWORD") %></td><td><input type="password" name="__PASSWORD__"></td></tr>
<tr><td></td><td><input type="checkbox" name="forgotPassword" value="true"> <%= l(labels, "FORGOT_PASSWORD") %></td></tr>
</table>
<button type="submit" name="currentAction" value="SIGN_ON"><%= l(labels, "SIGN_ON") %></button>
</form>
</body></html>
