<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%
	UserCredentials creds = (UserCredentials) TidUtilities.getSessionAttribute(request, "userCreds");
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "WELCOME") %></h1>
<p><%= l(labels, "SIGNED_ON_USER") %>: <%= h(creds.getUserName()) %></p>
<jsp:include page="taskbar.jsp"/>
</body></html>
