<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%@ include file="/WEB-INF/attributes.jspf" %><%
	// The requests waiting for this approver: each to approve, reject with a
	// reason, or leave pending, its attributes editable (fields "i.name")
	ArrayList requests = (ArrayList) TidUtilities.getSessionAttribute(request, "REQUEST_LIST");
	String[] states = { "PENDING", "APPROVE", "REJECT" };
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "VIEW_PENDING_REQUESTS") %></h1>
<p><%= l(labels, "VIEW_PENDING_REQUESTS_SELECTION_INSTRUCTION") %></p>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="currentJSP" value="secure/approval1/index.jsp">
<input type="hidden" name="sessionId" value="<%= key %>">
<% for (int i = 0; requests != null && i < requests.size(); i++) {
	UserPendingRequest pending = (UserPendingRequest) requests.get(i); %>
<h2><%= l(labels, "USERNAME") %>: <%= h(pending.getUserName()) %>, <%= l(labels, "TYPE") %>: <%= h(pending.getRequestType()) %></h2>
<% if (pending.hasError()) { %><p><strong><%= l(labels, "ERROR") %></strong>: <%= h(pending.getErrorMessage()) %></p><% } %>
<p><%= l(labels, "STATE") %>:
<% for (int s = 0; s < states.length; s++) { %>
<input type="radio" name="state<%= i %>" value="<%= states[s] %>"<%= states[s].equals(pending.getState()) ? " checked" : "" %>> <%= l(labels, states[s]) %>
<% } %></p>
<p><%= l(labels, "REASON_FOR_REJECTION") %>: <input name="reason<%= i %>" value="<%= h(pending.getRevocationReason()) %>"></p>
<h3><%= l(labels, "REQUEST_ATTRIBUTES") %></h3>
<%= fields(pending.getUserAttributeDescriptor(), i + ".", false, labels, request.getLocale()) %>
<% } %>
<button type="submit" name="currentAction" value="OK"><%= l(labels, "OK") %></button>
<a href="../welcome.jsp?sessionId=<%= key %>"><%= l(labels, "CANCEL") %></a>
</form>
</body></html>
