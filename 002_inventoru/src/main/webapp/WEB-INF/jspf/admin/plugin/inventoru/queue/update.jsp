<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="q" value="${form.response.queue}"/>
<html><head><title>Queue</title><script src="/js/host.js"></script></head><body>
<form method="post" action="queue.do?action=queueUpdate" onsubmit="return post(this, 'queue.do')">
<input type="hidden" name="id" value="${q.id}"/>
<p>Title <input name="title" value="<c:out value='${q.title}'/>"/></p>
<p>Entity <select name="entity"><c:forEach var="e" items="${form.response.entityList}">
<option value="${e.id}" ${q.entity == e ? 'selected' : ''}>${e.titleKey}</option></c:forEach></select></p>
<p>User IDs <input name="user" value="<c:forEach var='id' items='${q.userIds}' varStatus='s'>${s.first ? '' : ','}${id}</c:forEach>"/></p>
<p>Group IDs <input name="group" value="<c:forEach var='id' items='${q.groupIds}' varStatus='s'>${s.first ? '' : ','}${id}</c:forEach>"/></p>
<button>Save</button> <a href="queue.do">Cancel</a>
</form>
</body></html>
