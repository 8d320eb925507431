<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="r" value="${form.response}"/>
<c:set var="stores"><c:forEach var="s" items="${r.storeList}"><option value="${s.id}"><c:out value="${s.title}"/></option></c:forEach></c:set>
<c:set var="items"><c:forEach var="i" items="${r.itemSelectList}"><option value="${i.id}"><c:out value="${i.title}"/></option></c:forEach></c:set>
<form method="post" action="/admin/plugin/inventoru/movement.do?action=receipt" onsubmit="return post(this, '/admin/plugin/inventoru/movement.do')">
Receipt <select name="storeId">${stores}</select> <select name="itemId">${items}</select>
quantity <input name="quantity" size="6"/> serial <input name="serialNumber"/> comment <input name="comment"/> <button>Receive</button></form>
<form method="post" action="/admin/plugin/inventoru/movement.do?action=adjust" onsubmit="return post(this, '/admin/plugin/inventoru/movement.do')">
Adjust <select name="storeId">${stores}</select> <select name="itemId">${items}</select>
actual quantity <input name="actualQuantity" size="6"/> reason <input name="comment"/> <button>Adjust</button></form>
<form method="post" action="/admin/plugin/inventoru/movement.do?action=writeoffUnit" onsubmit="return post(this, '/admin/plugin/inventoru/movement.do')">
Write off unit ID <input name="deviceId" size="6"/> reason <input name="comment"/> <button>Write off</button></form>
