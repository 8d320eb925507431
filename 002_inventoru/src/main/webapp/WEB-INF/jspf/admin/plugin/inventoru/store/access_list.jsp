<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="r" value="${form.response}"/>
<c:set var="back" value="store.do?action=accessList&storeId=${r.store.id}"/>
<html><head><title>Store access</title><script src="/js/host.js"></script></head><body>
<h3>Access to <c:out value="${r.store.title}"/></h3>
<form method="post" action="store.do?action=editGroupUpdate" onsubmit="return post(this, '${back}')">
<input type="hidden" name="storeId" value="${r.store.id}"/>
Edit group <select name="editGroupId"><option value="0"></option><c:forEach var="g" items="${r.groupList}">
<option value="${g.id}" ${g.id == r.store.editGroupId ? 'selected' : ''}><c:out value="${g.title}"/></option></c:forEach></select>
<button>Save</button></form>
<table border="1"><tr><th>User</th><th>Group</th><th>From</th><th>To</th><th></th></tr>
<c:forEach var="a" items="${r.accessList}"><tr><td>${a.userId}</td><td>${a.groupId}</td><td>${a.dateFrom}</td><td>${a.dateTo}</td>
<td><form method="post" action="store.do?action=accessClose&id=${a.id}" style="display:inline" onsubmit="return post(this, '${back}')">
<input type="date" name="closeTo"/><button>close</button></form>
<form method="post" action="store.do?action=accessDelete&id=${a.id}" style="display:inline" onsubmit="return post(this, '${back}')"><button>delete</button></form></td></tr></c:forEach>
</table>
<form method="post" action="store.do?action=accessAdd" onsubmit="return post(this, '${back}')">
<input type="hidden" name="storeId" value="${r.store.id}"/>
User ID <input name="userId" size="5"/> or group <select name="groupId"><option value="0"></option><c:forEach var="g" items="${r.groupList}">
<option value="${g.id}"><c:out value="${g.title}"/></option></c:forEach></select>
from <input type="date" name="dateFrom"/> to <input type="date" name="dateTo"/> <button>Grant</button></form>
<p><a href="/user/plugin/inventoru/store.do?action=show&id=${r.store.id}">Store card</a></p>
</body></html>
