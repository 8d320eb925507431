<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="store" value="${form.response.store}"/>
<html><head><title>Store</title><script src="/js/host.js"></script></head><body>
<form method="post" action="store.do?action=update" onsubmit="return post(this, 'store.do')">
<input type="hidden" name="id" value="${store.id}"/>
<p>Title <input name="title" value="<c:out value='${store.title}'/>"/></p>
<p>Owner <select name="userId"><c:forEach var="u" items="${form.response.userSelectList}">
<option value="${u.id}" ${u.id == store.userId ? 'selected' : ''}><c:out value="${u.title}"/></option></c:forEach></select></p>
<p>Type <select name="storeTypeId"><option value="0"></option><c:forEach var="t" items="${form.response.typeList}">
<option value="${t.id}" ${t.id == store.storeTypeId ? 'selected' : ''}><c:out value="${t.title}"/></option></c:forEach></select></p>
<p>Status <select name="statusId"><option value="0"></option><c:forEach var="s" items="${form.response.statusList}">
<option value="${s.id}" ${s.id == store.statusId ? 'selected' : ''}><c:out value="${s.title}"/></option></c:forEach></select></p>
<button>Save</button> <a href="store.do">Cancel</a>
</form>
</body></html>
