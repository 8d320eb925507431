<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title><c:out value="${form.response.screenTitle}"/></title><script src="/js/host.js"></script></head><body>
<h3><c:out value="${form.response.screenTitle}"/></h3>
<c:if test="${not empty form.response.toolbarJsp}"><jsp:include page="${form.response.toolbarJsp}"/></c:if>
<ul>
<c:forEach var="q" items="${form.response.queueList}">
<li><a href="?action=queueFilter&queueId=${q.id}"><c:out value="${q.title}"/></a></li>
</c:forEach>
</ul>
</body></html>
