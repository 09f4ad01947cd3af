<%@ include file="/WEB-INF/head.jspf" %><% String defaultNext = "signOn.jsp"; %>
<%@ include file="/WEB-INF/message.jspf" %>
