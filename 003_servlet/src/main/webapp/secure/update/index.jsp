<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%@ include file="/WEB-INF/attributes.jspf" %><%
	ArrayList descriptor = (ArrayList) TidUtilities.getSessionAttribute(request, "UserAttributeDescriptor");
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "UPDATE_MY_ACCOUNT") %></h1>
<p><%= l(labels, "UPDATE_MY_ACCOUNT_ATTRIBUTES_INSTRUCTION") %></p>
<p><%= l(labels, "USERNAME") %>: <%= h(TidUtilities.getSessionAttribute(request, "__USERNAME__")) %>,
<%= l(labels, "USER_PROFILE") %>: <%= h(TidUtilities.getSessionAttribute(request, "UserProfile")) %></p>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="secure/update/index.jsp">
<input type="hidden" name="sessionId" value="<%= key %>">
<h2><%= l(labels, "USER_ATTRIBUTES") %></h2>
<%= fields(descriptor, "", false, labels, request.getLocale()) %>
<button type="submit" name="currentAction" value="CHANGE"><%= l(labels, "CHANGE") %></button>
<a href="../welcome.jsp?sessionId=<%= key %>"><%= l(labels, "CANCEL") %></a>
</form>
</body></html>
