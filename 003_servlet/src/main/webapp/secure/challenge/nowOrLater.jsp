<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "PASSWORD_CONFIG") %></h1>
<p><%= l(labels, "SIGN_ON_CONFIGURE_PASSWORD_CHALLENGE_NOW_OR_LATER_INSTRUCTION") %></p>
<p><a href="password.jsp?ConfigureOrChallenge=configure&amp;sessionId=<%= key %>"><%= l(labels, "CONFIGURE_NOW") %></a></p>
<p><a href="../wrapper.jsp?sessionId=<%= key %>"><%= l(labels, "CONFIGURE_LATER") %></a></p>
</body></html>
