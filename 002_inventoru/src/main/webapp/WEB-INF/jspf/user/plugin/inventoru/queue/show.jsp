<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="r" value="${form.response}"/>
<c:set var="page" value="${r.searchResult.page}"/>
<c:set var="query" value="${requestScope['javax.servlet.forward.query_string']}"/>
<html><head><title><c:out value="${r.queue.title}"/></title></head><body>
<h3><c:out value="${r.queue.title}"/></h3>
<table border="1">
<tr><th>ID</th><c:forEach var="col" items="${r.queue.properties.columns}"><th><c:out value="${col.title}"/></th></c:forEach></tr>
<c:forEach var="row" items="${r.searchResult.list}">
<tr><c:forEach var="value" items="${row}" varStatus="s"><td><c:choose>
 <c:when test="${s.first && not empty r.showAction}"><a href="${fn:substringBefore(r.showAction, ':')}.do?action=${fn:substringAfter(r.showAction, ':')}&id=${value}">${value}</a></c:when>
 <c:otherwise><c:out value="${value}"/></c:otherwise></c:choose></td></c:forEach></tr>
</c:forEach>
</table>
<p>Page ${page.pageIndex} of ${page.pageCount}, ${page.recordCount} rows
<c:if test="${page.pageIndex > 1}"><a href="?pageIndex=${page.pageIndex - 1}&${query}">previous</a></c:if>
<c:if test="${page.pageIndex < page.pageCount}"><a href="?pageIndex=${page.pageIndex + 1}&${query}">next</a></c:if></p>
<p><a href="?action=queueFilter&queueId=${r.queue.id}">Filter</a></p>
</body></html>
