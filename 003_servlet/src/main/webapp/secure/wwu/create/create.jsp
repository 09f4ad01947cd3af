<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%@ include file="/WEB-INF/attributes.jspf" %><%
	ArrayList descriptor = (ArrayList) TidUtilities.getSessionAttribute(request, "UserAttributeDescriptor");
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "CREATE_USER") %></h1>
<p><%= l(labels, "CREATE_USER_ATTRIBUTES_INSTRUCTION") %></p>
<p><%= l(labels, "USER_PROFILE") %>: <%= h(TidUtilities.getSessionAttribute(request, "CreateUsersSelectedUserProfile")) %></p>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="secure/wwu/create/create.jsp">
<input type="hidden" name="sessionId" value="<%= key %>">
<h2><%= l(labels, "USER_ATTRIBUTES") %></h2>
<%= fields(descriptor, "", false, labels, request.getLocale()) %>
<button type="submit" name="currentAction" value="CREATE"><%= l(labels, "CREATE") %></button>
<a href="../../welcome.jsp?sessionId=<%= key %>"><%= l(labels, "CANCEL") %></a>
</form>
</body></html>
