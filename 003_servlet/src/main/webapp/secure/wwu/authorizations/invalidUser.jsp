<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "CHANGE_USER_AUTHORIZATIONS_INVALID_USER") %></h1>
<p><%= l(labels, "CHANGE_USER_AUTHORIZATIONS_INVALID_USER_INSTRUCTION") %></p>
<%@ include file="/WEB-INF/target.jspf" %>
<p><a href="../searchUser/index.jsp?currentTask=CHANGE_USER_AUTHORIZATIONS&amp;sessionId=<%= key %>"><%= l(labels, "BACK") %></a></p>
</body></html>
