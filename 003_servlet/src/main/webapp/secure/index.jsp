<%@ include file="/WEB-INF/head.jspf" %><%@ include file="/WEB-INF/secure.jspf" %>
<jsp:include page="welcome.jsp"/>
