<%@ include file="/WEB-INF/head.jspf" %>
<html><head><title><%= l(labels, "TITLE") %></title></head>
<body>
<h1><%= l(labels, "ERROR") %></h1>
<p><%= h(ResourceBundle.getBundle("com.ibm.bim.msg.TimMessages", request.getLocale()).getString("BIMS0102E")) %></p>
<p><a href="<%= ctx %>/signOn.jsp" target="_top"><%= l(labels, "SIGN_ON") %></a></p>
</body></html>
