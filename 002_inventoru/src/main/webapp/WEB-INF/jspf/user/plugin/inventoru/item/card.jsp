<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="item" value="${form.response.item}"/>
<html><head><title><c:out value="${item.title}"/></title><script src="/js/host.js"></script></head><body>
<h3><c:out value="${item.titleWithCharacteristic}"/></h3>
<p>ID ${item.id}; type <c:out value="${form.response.itemType.title}"/>; unit <c:out value="${item.unit}"/>
<c:if test="${item.deleted}">; deleted</c:if></p>
<c:if test="${not empty form.response.paramList}">
<h4><c:out value="${form.param.header}"/></h4>
<table border="1"><c:forEach var="p" items="${form.response.paramList}">
<tr><td><c:out value="${p.parameter.title}"/></td><td><c:out value="${p.value}"/></td></tr></c:forEach></table>
</c:if>
<p><a href="item.do?action=edit&id=${item.id}">edit</a>
<c:choose><c:when test="${item.deleted}">
<form method="post" action="item.do?action=restore&id=${item.id}" style="display:inline" onsubmit="return post(this, 'item.do?action=show&id=${item.id}')"><button>restore</button></form>
</c:when><c:otherwise>
<form method="post" action="item.do?action=delete&id=${item.id}" style="display:inline" onsubmit="return post(this, 'item.do?action=show&id=${item.id}')"><button>delete</button></form>
</c:otherwise></c:choose></p>
</body></html>
