<%@ include file="/WEB-INF/head.jspf" %>
<html><head><title><%= h(labels.getString("TITLE")) %></title></head>
<body>
<h1><%= h(labels.getString("ERROR")) %></h1>
<p><%= h(ResourceBundle.getBundle("com.ibm.bim.msg.TimMessages", request.getLocale()).getString("BIMS0102E")) %></p>
<p><a href="<%= ctx %>/signOn.jsp" target="_top"><%= h(labels.getString("SIGN_ON")) %></a></p>
</body></html>
