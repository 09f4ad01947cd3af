<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%@ page import="com.ibm.bim.servlet.domainRole.*" %><%!
	// The roles of each domain, with the user's level of each; a link to
	// change those of a user or security profile (the global domain, under
	// its heading, shows no name)
	static String domains(ArrayList descriptor, String name, String key) {
		StringBuffer b = new StringBuffer("<table>\n");
		for (Iterator d = descriptor.iterator(); d.hasNext();) {
			DomainRole domain = (DomainRole) d.next();
			b.append("<tr><td>");
			if (name != null)
				b.append("<a href=\"selectedProfile/index.jsp?SelectedRoleDescriptor=" + name + "&amp;SelectedProfileName="
					+ h(java.net.URLEncoder.encode(domain.getDomainName())) + "&amp;sessionId=" + key + "\">"
					+ h(domain.getDomainName()) + "</a>");
			b.append("</td><td>");
			for (Iterator r = domain.getRoles().iterator(); r.hasNext();) {
				Role role = (Role) r.next();
				if (role.getUserHasRole())
					b.append(h(role.getUserDelegable() ? role.getLocalizedRoleNameAndDelegable() : role.getLocalizedRoleName()))
						.append("<br>");
			}
			b.append("</td></tr>\n");
		}
		return b.append("</table>\n").toString();
	}
%><%
	ArrayList userRoles = (ArrayList) TidUtilities.getSessionAttribute(request, "userRoleDescriptor");
	ArrayList secRoles = (ArrayList) TidUtilities.getSessionAttribute(request, "secRoleDescriptor");
	ArrayList globalRoles = (ArrayList) TidUtilities.getSessionAttribute(request, "globalRoleDescriptor");
%>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "CHANGE_USER_AUTHORIZATIONS_GENERAL") %></h1>
<p><%= l(labels, "CHANGE_USER_AUTHORIZATIONS_GENERAL_INSTRUCTION") %></p>
<%@ include file="/WEB-INF/target.jspf" %>
<form method="post" action="<%= ctx %>/TimServlet">
<input type="hidden" name="sessionId" value="<%= key %>">
<% if (userRoles == null) { %>
<input type="hidden" name="currentJSP" value="secure/wwu/authorizations/confirmation/index.jsp">
<button type="submit" name="currentAction" value="CONTINUE"><%= l(labels, "CONTINUE") %></button>
<% } else { %>
<input type="hidden" name="currentJSP" value="secure/wwu/authorizations/general/index.jsp">
<h2><%= l(labels, "USER_PROFILES") %></h2>
<%= domains(userRoles, "userRoleDescriptor", key) %>
<h2><%= l(labels, "SECURITY_PROFILES") %></h2>
<%= domains(secRoles, "secRoleDescriptor", key) %>
<h2><%= l(labels, "GLOBAL") %></h2>
<%= domains(globalRoles, null, key) %>
<button type="submit" name="currentAction" value="OK"><%= l(labels, "OK") %></button>
<% } %>
<a href="../../../welcome.jsp?sessionId=<%= key %>"><%= l(labels, "CANCEL") %></a>
</form>
</body></html>
