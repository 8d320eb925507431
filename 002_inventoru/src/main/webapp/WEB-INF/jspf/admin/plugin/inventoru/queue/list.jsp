<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Queues</title><script src="/js/host.js"></script></head><body>
<h3>Queues</h3>
<table border="1">
<tr><th>ID</th><th>Title</th><th>Entity</th><th></th></tr>
<c:forEach var="q" items="${form.response.queueList}">
<tr><td>${q.id}</td><td><c:out value="${q.title}"/></td><td>${q.entity.id}</td>
<td><a href="queue.do?action=queueGet&id=${q.id}">edit</a> <a href="queue.do?action=config&id=${q.id}">config</a>
 <form method="post" action="queue.do?action=queueDelete&id=${q.id}" style="display:inline" onsubmit="return post(this, 'queue.do')"><button>delete</button></form></td></tr>
</c:forEach>
</table>
<p><a href="queue.do?action=queueGet">New queue</a></p>
</body></html>
