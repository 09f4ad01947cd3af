<%@ include file="/WEB-INF/head.jspf" %><% String defaultNext = "secure/welcome.jsp"; %>
<%@ include file="/WEB-INF/message.jspf" %>
