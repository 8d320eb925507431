<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="q" value="${form.response.queue}"/>
<html><head><title>Queue config</title><script src="/js/host.js"></script></head><body>
<h3><c:out value="${q.title}"/></h3>
<form method="post" action="queue.do?action=configUpdate" onsubmit="return post(this, 'queue.do')">
<input type="hidden" name="id" value="${q.id}"/>
<p>Columns (column.N.value, column.N.title), filters (filter.N.type, filter.N.title), sorting (sort.combo.count,
sort.combo.N.default, sort.mode.N.title, sort.mode.N.columnId or sort.mode.N.expr, sort.mode.N.desc):</p>
<textarea name="config" rows="20" cols="100"><c:out value="${q.config}"/></textarea><br/>
<button>Save</button> <a href="queue.do">Cancel</a>
</form>
</body></html>
