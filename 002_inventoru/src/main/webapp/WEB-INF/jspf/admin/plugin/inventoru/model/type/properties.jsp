<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="type" value="${form.response.type}"/>
<html><head><title>Model type properties</title><script src="/js/host.js"></script></head><body>
<h3><c:out value="${type.title}"/></h3>
<form method="post" action="modelType.do?action=propertiesUpdate" onsubmit="return post(this, 'modelType.do?parentId=${type.parentId}')">
<input type="hidden" name="id" value="${type.id}"/>
<p>Parameters:</p>
<c:forEach var="p" items="${form.response.parameterList}">
<c:set var="checked" value=""/>
<c:forEach var="id" items="${type.properties.parameterIds}"><c:if test="${id == p.id}"><c:set var="checked" value="checked"/></c:if></c:forEach>
<label><input type="checkbox" name="param" value="${p.id}" ${checked}/> <c:out value="${p.title}"/></label><br/>
</c:forEach>
<p>Config<br/><textarea name="config" rows="10" cols="80"><c:out value="${form.response.config}"/></textarea></p>
<button>Save</button> <a href="modelType.do?parentId=${type.parentId}">Cancel</a>
</form>
</body></html>
