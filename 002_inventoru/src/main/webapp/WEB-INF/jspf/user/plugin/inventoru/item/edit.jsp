<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="item" value="${form.response.item}"/>
<html><head><title>Item</title><script src="/js/host.js"></script></head><body>
<form method="post" action="item.do?action=update" onsubmit="return post(this, 'item.do')">
<input type="hidden" name="id" value="${item.id}"/>
<p>Title <input name="title" value="<c:out value='${item.title}'/>"/></p>
<p>Characteristic <input name="characteristic" value="<c:out value='${item.characteristic}'/>"/></p>
<p>Unit <input name="unit" value="<c:out value='${item.unit}'/>"/></p>
<p>Type <select name="itemTypeId"><c:forEach var="t" items="${form.response.typeList}">
<option value="${t.id}" ${t.id == item.itemTypeId ? 'selected' : ''}><c:out value="${t.title}"/></option></c:forEach></select></p>
<button>Save</button> <a href="item.do">Cancel</a>
</form>
</body></html>
