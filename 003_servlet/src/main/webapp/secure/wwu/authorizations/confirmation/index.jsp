<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%@ page import="com.ibm.bim.servlet.accountSchema.AccountType" %><%
	AccountType confirm = (AccountType) TidUtilities.getSessionAttribute(request, "confirmAttrsDescriptor");
	boolean picked = "true".equals(TidUtilities.getSessionAttribute(request, "secure/wwu/selectUser/index.jsp"));
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "CHANGE_USER_AUTHORIZATIONS_USER_CONFIRMATION") %></h1>
<p><%= l(labels, "CHANGE_USER_AUTHORIZATIONS_USER_CONFIRMATION_INSTRUCTION") %></p>
<%@ include file="/WEB-INF/target.jspf" %>
<table>
<% for (Iterator it = confirm.iterator(); it.hasNext();) {
	HashMap attr = (HashMap) it.next(); %>
<tr><td><%= schemaLabel(attr.get("label"), request.getLocale()) %></td><td><%= h(attr.get("value")) %></td></tr>
<% } %>
</table>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="secure/wwu/authorizations/confirmation/index.jsp">
<input type="hidden" name="sessionId" value="<%= key %>">
<button type="submit" name="currentAction" value="CONTINUE"><%= l(labels, "CONTINUE") %></button>
<a href="../../<%= picked ? "selectUser" : "searchUser" %>/index.jsp?currentTask=CHANGE_USER_AUTHORIZATIONS&amp;sessionId=<%= key %>"><%= l(labels, "BACK") %></a>
</form>
</body></html>
