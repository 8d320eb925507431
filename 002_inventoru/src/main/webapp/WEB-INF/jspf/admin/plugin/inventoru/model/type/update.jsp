<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="type" value="${form.response.type}"/>
<html><head><title>Model type</title><script src="/js/host.js"></script></head><body>
<form method="post" action="modelType.do?action=typeUpdate" onsubmit="return post(this, 'modelType.do?parentId=' + this.parentId.value)">
<input type="hidden" name="id" value="${type.id}"/>
<p>Title <input name="title" value="<c:out value='${type.title}'/>"/></p>
<p>Parent ID <input name="parentId" value="${empty type ? form.response.parentId : type.parentId}"/></p>
<p><label><input type="checkbox" name="useParentProps" value="1" ${type.useParentProperties ? 'checked' : ''}/> use parent properties</label></p>
<button>Save</button> <a href="modelType.do?parentId=${form.response.parentId}">Cancel</a>
</form>
</body></html>
