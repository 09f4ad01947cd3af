<%@ include file="/WEB-INF/head.jspf" %><%!
	// A task's link, when the task is given
	static String task(boolean given, String href, String text) {
		return given ? "<li><a href=\"" + href + "\">" + h(text) + "</a></li>\n" : "";
	}
%><%
	TaskResolution tasks = (TaskResolution) TidUtilities.querySessionAttribute(request, "taskRes");
	String s = ctx + "/secure/";
	String k = "sessionId=" + key;
	String users = task(tasks.hasAddUser(), s + "selectProfile/selectProfile.jsp?currentTask=CREATE_USER&" + k, labels.getString("CREATE_USER"))
		+ task(tasks.hasManageUser(), s + "wwu/searchUser/index.jsp?currentTask=MANAGE_USERS&" + k, labels.getString("MANAGE_USERS"))
		+ task(tasks.hasDeleteUser(), s + "wwu/searchUser/index.jsp?currentTask=DELETE_USERS&" + k, labels.getString("DELETE_USERS"))
		+ task(tasks.hasResetUserPwd(), s + "wwu/searchUserCommon/index.jsp?currentTask=RESET_USERS_PASSWORD&" + k, labels.getString("RESET_USERS_PASSWORD"))
		+ task(tasks.hasManageRoles(), s + "wwu/searchUser/index.jsp?currentTask=CHANGE_USER_AUTHORIZATIONS&" + k, labels.getString("CHANGE_USER_AUTHORIZATIONS"))
		+ task(tasks.hasManageSecurityGroups(), s + "wwu/searchUser/index.jsp?currentTask=MANAGE_SECURITY_MEMBERSHIP&" + k, labels.getString("MANAGE_SECURITY_MEMBERSHIP"));
	String mine = task(tasks.hasChangePassword(), s + "password/changePassword.jsp?currentTask=CHANGE_MY_PASSWORD&" + k, labels.getString("CHANGE_MY_PASSWORD"))
		+ task(tasks.hasSelfCare(), ctx + "/TimServlet?currentAction=UMA_PROFILES&" + k, labels.getString("UPDATE_MY_ACCOUNT"));
	String approvals = task(tasks.hasApprove(), ctx + "/TimServlet?currentAction=APPROVAL_REQUEST&" + k, labels.getString("VIEW_PENDING_REQUESTS"));
	String admin = task(tasks.hasAdminTID(), s + "config/index.jsp?" + k, labels.getString("EDIT_CONFIG"));
%>
<h2><%= l(labels, "TASK_LIST") %></h2>
<% if (users.length() > 0) { %><h3><%= l(labels, "HEADING_ADMINISTER_USERS") %></h3><ul>
<%= users %></ul><% } %>
<% if (mine.length() > 0) { %><h3><%= l(labels, "HEADING_MANAGE_MY_DATA") %></h3><ul>
<%= mine %></ul><% } %>
<% if (approvals.length() > 0) { %><h3><%= l(labels, "HEADING_ADMINISTER_APPROVALS") %></h3><ul>
<%= approvals %></ul><% } %>
<% if (admin.length() > 0) { %><h3><%= l(labels, "HEADING_ADMINISTER_TID") %></h3><ul>
<%= admin %></ul><% } %>
<form method="post" action="<%= ctx %>/TimServlet" target="_top">
<input type="hidden" name="currentJSP" value="secure/taskbar.jsp">
<input type="hidden" name="sessionId" value="<%= key %>">
<button type="submit" name="currentAction" value="SIGN_OFF"><%= l(labels, "SIGN_OFF") %></button>
</form>
