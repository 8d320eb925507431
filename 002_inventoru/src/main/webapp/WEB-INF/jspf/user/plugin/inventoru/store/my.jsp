<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>My stores</title></head><body>
<h3>My stores</h3>
<c:if test="${form.response.pendingCount > 0}"><p><a href="/user/plugin/inventoru/import_pending.do">1C import rows waiting: ${form.response.pendingCount}</a></p></c:if>
<c:forEach var="row" items="${form.response.stores}">
<h4><a href="store.do?action=show&id=${row.store.id}"><c:out value="${row.store.title}"/></a></h4>
<table border="1"><tr><th>Item</th><th>Quantity</th><th>Reserved</th></tr>
<c:forEach var="b" items="${row.balanceList}"><tr><td><c:out value="${b.itemTitle}"/></td><td>${b.quantity}</td><td>${b.reserved}</td></tr></c:forEach>
</table>
<c:if test="${not empty row.deviceList}"><p>Units: <c:forEach var="d" items="${row.deviceList}" varStatus="s">${s.first ? '' : ', '}<c:out value="${d.name} ${d.serialNumber}"/></c:forEach></p></c:if>
</c:forEach>
</body></html>
