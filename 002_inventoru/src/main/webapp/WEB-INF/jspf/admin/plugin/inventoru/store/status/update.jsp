<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="s" value="${form.response.status}"/>
<html><head><title>Store status</title><script src="/js/host.js"></script></head><body>
<form method="post" action="storeStatus.do?action=statusUpdate" onsubmit="return post(this, 'storeStatus.do')">
<input type="hidden" name="id" value="${s.id}"/>
<p>Title <input name="title" value="<c:out value='${s.title}'/>"/></p>
<p>Color <input name="color" value="<c:out value='${s.color}'/>"/></p>
<button>Save</button> <a href="storeStatus.do">Cancel</a>
</form>
</body></html>
