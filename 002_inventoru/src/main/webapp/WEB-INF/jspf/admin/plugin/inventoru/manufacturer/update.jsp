<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="m" value="${form.response.manufacturer}"/>
<html><head><title>Manufacturer</title><script src="/js/host.js"></script></head><body>
<form method="post" action="manufacturer.do?action=manufacturerUpdate" onsubmit="return post(this, 'manufacturer.do')">
<input type="hidden" name="id" value="${m.id}"/>
<p>Title <input name="title" value="<c:out value='${m.title}'/>"/></p>
<p>Code <input name="slug" value="<c:out value='${m.slug}'/>"/></p>
<p>Country <input name="country" value="<c:out value='${m.country}'/>"/></p>
<p>Type <select name="manufacturerTypeId"><option value="0"></option><c:forEach var="t" items="${form.response.typeList}">
<option value="${t.id}" ${t.id == m.manufacturerTypeId ? 'selected' : ''}><c:out value="${t.title}"/></option></c:forEach></select></p>
<button>Save</button> <a href="manufacturer.do">Cancel</a>
</form>
<c:if test="${not empty form.response.paramList}"><table border="1"><c:forEach var="p" items="${form.response.paramList}">
<tr><td><c:out value="${p.parameter.title}"/></td><td><c:out value="${p.value}"/></td></tr></c:forEach></table></c:if>
</body></html>
