<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%
	ArrayList groups = (ArrayList) TidUtilities.getSessionAttribute(request, "USER_SECGRP_LIST");
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "MANAGE_SECURITY_MEMBERSHIP") %>: <%= l(labels, "SECURITY_GROUP_SELECTION") %></h1>
<p><%= l(labels, "MANAGE_SECURITY_MEMBERSHIP_PROFILE_SELECTION_INSTRUCTION") %></p>
<%@ include file="/WEB-INF/target.jspf" %>
<%-- the servlet reads the ticked rows as one list, "0,2," --%>
<form method="post" action="<%= ctx %>/TimServlet" onsubmit="var s = ''; var p = this.elements['pick']; if (p.length == null) p = [p]; for (var i = 0; i < p.length; i++) if (p[i].checked) s += p[i].value + ','; this.SelectedSecGroupsIndices.value = s;">
<input type="hidden" name="currentJSP" value="secure/wwu/manageSecurity/index.jsp">
<input type="hidden" name="sessionId" value="<%= key %>">
<input type="hidden" name="SelectedSecGroupsIndices" value="">
<table>
<tr><th></th><th><%= l(labels, "SECURITY_GROUP") %></th><th><%= l(labels, "SECURITY_PROFILE") %></th></tr>
<% for (int i = 0; i < groups.size(); i++) {
	HashMap group = (HashMap) groups.get(i); %>
<tr><td><input type="checkbox" name="pick" value="<%= i %>"<%= group.get("is_userin") != null ? " checked" : "" %>></td>
<td><%= h(group.get("sec_group")) %></td><td><%= h(group.get("sec_profile")) %></td></tr>
<% } %>
</table>
<button type="submit" name="currentAction" value="OK"><%= l(labels, "OK") %></button>
<a href="../../welcome.jsp?sessionId=<%= key %>"><%= l(labels, "CANCEL") %></a>
</form>
</body></html>
