<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Model types</title><script src="/js/host.js"></script></head><body>
<p><a href="modelType.do">Model types</a>
<c:forEach var="t" items="${form.response.typePath}"> / <a href="modelType.do?parentId=${t.id}"><c:out value="${t.title}"/></a></c:forEach></p>
<table border="1">
<tr><th>ID</th><th>Title</th><th>Subtypes</th><th></th></tr>
<c:forEach var="t" items="${form.response.typeList}">
<tr><td>${t.id}</td>
<td><a href="modelType.do?parentId=${t.id}"><c:out value="${t.title}"/></a></td>
<td>${t.childCount}</td>
<td><a href="modelType.do?action=typeGet&id=${t.id}&parentId=${form.response.parentId}">edit</a>
 <a href="modelType.do?action=properties&id=${t.id}">properties</a>
 <form method="post" action="modelType.do?action=typeDelete&id=${t.id}" style="display:inline"
  onsubmit="return post(this, 'modelType.do?parentId=${form.response.parentId}')"><button>delete</button></form></td></tr>
</c:forEach>
</table>
<p><a href="modelType.do?action=typeGet&parentId=${form.response.parentId}">New type</a></p>
</body></html>
