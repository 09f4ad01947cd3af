<%@ include file="/WEB-INF/head.jspf" %>
<html><head><title><%= h(labels.getString("TITLE")) %></title></head>
<body>
<p><%= h(labels.getString("SIGN_OFF_MSG")) %></p>
<p><a href="<%= ctx %>/signOn.jsp" target="_top"><%= h(labels.getString("SIGN_ON")) %></a></p>
</body></html>
