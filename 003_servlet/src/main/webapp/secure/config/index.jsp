<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%
	TaskResolution tasks = (TaskResolution) TidUtilities.getSessionAttribute(request, "taskRes");
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "EDIT_CONFIG") %>: <%= l(labels, "TIDCONFIG") %></h1>
<% if (!tasks.hasAdminTID()) { %>
<p><%= h(ResourceBundle.getBundle("com.ibm.bim.msg.TimMessages", request.getLocale()).getString("BIMS0025E")) %></p>
<% } else { %>
<p><%= l(labels, "EDIT_CONFIG_INSTRUCTION") %></p>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="secure/config/index.jsp">
<input type="hidden" name="sessionId" value="<%= key %>">
<%= ConfigInfo.toHTMLString(request.getLocale()) %>
<button type="submit" name="currentAction" value="SAVE"><%= l(labels, "SAVE") %></button>
<% } %>
<a href="../welcome.jsp?sessionId=<%= key %>"><%= l(labels, "CANCEL") %></a>
</form>
</body></html>
