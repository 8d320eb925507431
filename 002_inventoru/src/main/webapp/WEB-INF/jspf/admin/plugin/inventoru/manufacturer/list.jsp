<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Manufacturers</title><script src="/js/host.js"></script></head><body>
<h3>Manufacturers</h3>
<table border="1"><tr><th>ID</th><th>Title</th><th>Code</th><th>Country</th><th></th></tr>
<c:forEach var="m" items="${form.response.manufacturerList}"><tr><td>${m.id}</td><td><c:out value="${m.title}"/></td>
<td><c:out value="${m.slug}"/></td><td><c:out value="${m.country}"/></td>
<td><a href="manufacturer.do?action=manufacturerGet&id=${m.id}">edit</a>
<form method="post" action="manufacturer.do?action=manufacturerDelete&id=${m.id}" style="display:inline" onsubmit="return post(this, 'manufacturer.do')"><button>delete</button></form></td></tr></c:forEach>
</table>
<p><a href="manufacturer.do?action=manufacturerGet">New manufacturer</a></p>
</body></html>
