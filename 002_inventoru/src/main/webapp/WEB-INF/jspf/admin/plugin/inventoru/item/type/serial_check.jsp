<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Serial tracking check</title></head><body>
<h3>Serial tracking check <c:out value="${form.response.typeTitle}"/></h3>
<table border="1"><tr><th>Item</th><th>Store</th><th>Quantity</th><th>Units</th><th>Reserves without serial</th><th>Uncovered</th><th></th></tr>
<c:forEach var="l" items="${form.response.lines}"><tr><td><c:out value="${l.itemTitle}"/></td><td><c:out value="${l.storeTitle}"/></td>
<td>${l.quantity}</td><td>${l.devices}</td><td>${l.reservesWithoutSerial}</td><td>${l.uncovered}</td>
<td><c:if test="${l.problem}"><c:out value="${l.describe()}"/></c:if></td></tr></c:forEach>
</table>
<p><a href="itemType.do">Item types</a></p>
</body></html>
