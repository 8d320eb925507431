<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="r" value="${form.response}"/>
<c:set var="tab" value="movement.do?action=processTab&processId=${form.param.processId}&storeId=${r.selectedStoreId}"/>
<html><head><title>Materials</title><script src="/js/host.js"></script></head><body>
<h3>Materials of process ${form.param.processId}</h3>
<c:if test="${r.readOnly}"><p>Read only: ${r.readOnlyReason}</p></c:if>
<c:forEach var="w" items="${r.exportWaitList}"><p>1C export <c:out value="${w.instanceTitle}"/>: ${w.status}</p></c:forEach>
<c:if test="${r.exportNeverComes}"><p>No status of this process type sends write-offs to 1C.</p></c:if>
<form method="get" action="">
<input type="hidden" name="action" value="processTab"/><input type="hidden" name="processId" value="${form.param.processId}"/>
Store <select name="storeId" onchange="this.form.submit()"><option value="0"></option><c:forEach var="s" items="${r.storeList}">
<option value="${s.id}" ${s.id == r.selectedStoreId ? 'selected' : ''}><c:out value="${s.title}"/></option></c:forEach></select></form>
<c:if test="${!r.readOnly && r.selectedStoreId > 0}">
<form method="post" action="movement.do?action=recordMultiple" onsubmit="return post(this, '${tab}')">
<input type="hidden" name="processId" value="${form.param.processId}"/><input type="hidden" name="storeId" value="${r.selectedStoreId}"/>
Reserve <select name="newItemId"><c:forEach var="i" items="${r.itemSelectList}"><option value="${i.id}"><c:out value="${i.title}"/></option></c:forEach></select>
count <input name="newItemCount" size="5"/> serial <input name="newItemSerial"/> <button>Reserve</button></form>
</c:if>
<table border="1"><tr><th>Date</th><th>Type</th><th>Store</th><th>Item</th><th>Quantity</th><th>Serial</th><th></th></tr>
<c:forEach var="m" items="${r.movementList}"><tr><td>${m.dt}</td><td>${m.type}</td><td><c:out value="${m.storeTitle}"/></td>
<td><c:out value="${m.itemTitle}"/></td><td>${m.quantity}</td><td><c:out value="${m.serialNumber}"/></td>
<td><c:if test="${m.type == 'reserve' && !r.readOnly}"><form method="post" action="movement.do?action=unreserve&movementId=${m.id}" onsubmit="return post(this, '${tab}')"><button>release</button></form></c:if></td></tr></c:forEach>
</table>
</body></html>
