<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%@ include file="/WEB-INF/attributes.jspf" %><%
	ArrayList descriptor = (ArrayList) TidUtilities.getSessionAttribute(request, "UserAttributeDescriptor");
	String profile = (String) TidUtilities.getSessionAttribute(request, "UserProfile");
	TaskResolution tasks = (TaskResolution) TidUtilities.getSessionAttribute(request, "taskRes");
	boolean modify = tasks.hasModify(profile);
	boolean picked = "true".equals(TidUtilities.getSessionAttribute(request, "secure/wwu/selectUser/index.jsp"));
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "MANAGE_USERS") %></h1>
<p><%= l(labels, modify ? "MANAGE_USERS_ATTRIBUTES_INSTRUCTION" : "MANAGE_USERS_ATTRIBUTES_VIEW_ONLY_INSTRUCTION") %></p>
<%@ include file="/WEB-INF/target.jspf" %>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="secure/wwu/manage/index.jsp">
<input type="hidden" name="sessionId" value="<%= key %>">
<h2><%= l(labels, "USER_ATTRIBUTES") %></h2>
<%= fields(descriptor, "", !modify, labels, request.getLocale()) %>
<% if (modify) { %><button type="submit" name="currentAction" value="CHANGE"><%= l(labels, "CHANGE") %></button><% } %>
<% if (tasks.hasDelete(profile)) { %><button type="submit" name="currentAction" value="DELETE"><%= l(labels, "DELETE") %></button><% } %>
<a href="<%= picked ? "../selectUser/index.jsp?currentTask=MANAGE_USERS&amp;" : "../searchUser/index.jsp?currentTask=MANAGE_USERS&amp;" %>sessionId=<%= key %>"><%= l(labels, "BACK") %></a>
<a href="../../welcome.jsp?sessionId=<%= key %>"><%= l(labels, "CANCEL") %></a>
</form>
</body></html>
