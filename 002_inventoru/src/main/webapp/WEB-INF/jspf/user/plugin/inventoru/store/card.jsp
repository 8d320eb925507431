<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="r" value="${form.response}"/>
<c:set var="store" value="${r.store}"/>
<c:set var="card" value="store.do?action=show&id=${store.id}"/>
<html><head><title><c:out value="${store.title}"/></title><script src="/js/host.js"></script></head><body>
<h3><c:out value="${store.title}"/></h3>
<p>ID ${store.id}; type <c:out value="${r.storeType.title}"/>; status <c:out value="${r.storeStatus.title}"/>
<c:if test="${store.deleted}">; deleted</c:if></p>
<p><c:if test="${rights.edit}"><a href="store.do?action=edit&id=${store.id}">edit</a></c:if>
<c:if test="${rights.delete && !store.deleted}"><form method="post" action="store.do?action=delete&id=${store.id}" style="display:inline" onsubmit="return post(this, '${card}')"><button>delete</button></form></c:if>
<c:if test="${rights.restore && store.deleted}"><form method="post" action="store.do?action=restore&id=${store.id}" style="display:inline" onsubmit="return post(this, '${card}')"><button>restore</button></form></c:if>
<c:if test="${rights.minLevel}"><a href="/admin/plugin/inventoru/store.do?action=accessList&storeId=${store.id}">access</a></c:if></p>

<h4>Balance</h4>
<table border="1"><tr><th>Item</th><th>Quantity</th><th>Reserved</th><th>Minimum</th><th>Serials</th></tr>
<c:forEach var="b" items="${r.balanceList}">
<tr><td><c:out value="${b.itemTitle}"/></td><td>${b.quantity}</td><td>${b.reserved}</td><td>${r.minLevelMap[b.itemId]}</td>
<td><c:forEach var="sn" items="${r.serialsByItem[b.itemId]}"><c:out value="${sn} "/></c:forEach></td></tr></c:forEach>
<c:forEach var="b" items="${r.assetBalanceList}">
<tr><td><c:out value="${b.itemTitle}"/> (asset)</td><td>${b.quantity}</td><td>${b.reserved}</td><td>${r.minLevelMap[b.itemId]}</td>
<td><c:forEach var="sn" items="${r.serialsByItem[b.itemId]}"><c:out value="${sn} "/></c:forEach></td></tr></c:forEach>
</table>
<c:if test="${rights.minLevel}">
<form method="post" action="/admin/plugin/inventoru/store.do?action=minLevelUpdate" onsubmit="return post(this, '${card}')">
<input type="hidden" name="storeId" value="${store.id}"/>
Minimum of <select name="itemId"><c:forEach var="i" items="${r.allItemList}"><option value="${i.id}"><c:out value="${i.title}"/></option></c:forEach></select>
<input name="minQuantity" size="6"/> <button>Set</button></form>
</c:if>

<h4>Units</h4>
<table border="1"><tr><th>ID</th><th>Name</th><th>Item</th><th>Serial</th><th>Status</th></tr>
<c:forEach var="d" items="${r.deviceList}"><tr><td>${d.id}</td><td><c:out value="${d.name}"/></td><td><c:out value="${r.itemTitleMap[d.itemId]}"/></td>
<td><c:out value="${d.serialNumber}"/></td><td><c:out value="${d.status}"/></td></tr></c:forEach>
</table>

<h4>Transfer</h4>
<form method="post" action="movement.do?action=transfer" onsubmit="return post(this, '${card}')">
<input type="hidden" name="fromStoreId" value="${store.id}"/>
<select name="itemId"><c:forEach var="i" items="${r.itemSelectList}"><option value="${i.id}"><c:out value="${i.title}"/></option></c:forEach></select>
to <select name="toStoreId"><c:forEach var="s" items="${r.otherStoreList}"><option value="${s.id}"><c:out value="${s.title}"/></option></c:forEach></select>
quantity <input name="quantity" size="6"/> serial <input name="serialNumber"/> comment <input name="comment"/> <button>Transfer</button></form>

<h4>Receipt, adjustment, return</h4>
<form method="post" action="movement.do?action=record" onsubmit="return post(this, '${card}')">
<input type="hidden" name="storeId" value="${store.id}"/>
<select name="type"><option>receipt</option><option>adjustment</option></select>
<select name="itemId"><c:forEach var="i" items="${r.allItemList}"><option value="${i.id}"><c:out value="${i.title}"/></option></c:forEach></select>
quantity <input name="quantity" size="6"/> serial <input name="serialNumber"/> comment <input name="comment"/> <button>Record</button></form>
<form method="post" action="movement.do?action=returnStock" onsubmit="return post(this, '${card}')">
<input type="hidden" name="storeId" value="${store.id}"/> Return
<select name="itemId"><c:forEach var="i" items="${r.allItemList}"><option value="${i.id}"><c:out value="${i.title}"/></option></c:forEach></select>
quantity <input name="quantity" size="6"/> serial <input name="serialNumber"/> comment <input name="comment"/> <button>Return</button></form>

<c:if test="${not empty r.paramList}">
<h4><c:out value="${form.param.header}"/></h4>
<table border="1"><c:forEach var="p" items="${r.paramList}">
<tr><td><c:out value="${p.parameter.title}"/></td><td><c:out value="${p.value}"/></td></tr></c:forEach></table>
</c:if>

<h4>Movements</h4>
<table border="1"><tr><th>Date</th><th>Type</th><th>Item</th><th>Quantity</th><th>Serial</th><th>Process</th><th>Comment</th></tr>
<c:forEach var="m" items="${r.movementList}"><tr><td>${m.dt}</td><td>${m.type}</td><td><c:out value="${m.itemTitle}"/></td>
<td>${m.quantity}</td><td><c:out value="${m.serialNumber}"/></td><td><c:out value="${m.processTitle}"/></td><td><c:out value="${m.comment}"/></td></tr></c:forEach>
</table>
</body></html>
