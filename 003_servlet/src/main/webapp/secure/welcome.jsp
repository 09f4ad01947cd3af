<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%
	UserCredentials creds = (UserCredentials) TidUtilities.getSessionAttribute(request, "userCreds");
%>
<html><head><title><%= h(labels.getString("TITLE")) %></title></head>
<body>
<h1><%= h(labels.getString("WELCOME")) %></h1>
<p><%= h(labels.getString("SIGNED_ON_USER")) %>: <%= h(creds.getUserName()) %></p>
<jsp:include page="taskbar.jsp"/>
</body></html>
