<%@ include file="/WEB-INF/head.jspf" %>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<p><%= l(labels, "SIGN_OFF_MSG") %></p>
<p><a href="<%= ctx %>/signOn.jsp" target="_top"><%= l(labels, "SIGN_ON") %></a></p>
</body></html>
