<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %><%
	response.sendRedirect("index.jsp?sessionId=" + key);
%>
