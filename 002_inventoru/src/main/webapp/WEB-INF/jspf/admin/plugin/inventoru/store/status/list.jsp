<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Store statuses</title><script src="/js/host.js"></script></head><body>
<h3>Store statuses</h3>
<table border="1"><tr><th>ID</th><th>Title</th><th>Color</th><th></th></tr>
<c:forEach var="s" items="${form.response.statusList}"><tr><td>${s.id}</td><td><c:out value="${s.title}"/></td><td><c:out value="${s.color}"/></td>
<td><a href="storeStatus.do?action=statusGet&id=${s.id}">edit</a>
<form method="post" action="storeStatus.do?action=statusDelete&id=${s.id}" style="display:inline" onsubmit="return post(this, 'storeStatus.do')"><button>delete</button></form></td></tr></c:forEach>
</table>
<p><a href="storeStatus.do?action=statusGet">New status</a></p>
</body></html>
