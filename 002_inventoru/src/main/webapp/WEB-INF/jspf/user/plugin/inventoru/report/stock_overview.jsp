<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="r" value="${form.response}"/>
<html><head><title><c:out value="${r.title}"/></title></head><body>
<h3><c:out value="${r.title}"/></h3>
<table border="1"><tr><c:forEach var="col" items="${r.columns}"><th><c:out value="${col.title}"/></th></c:forEach></tr>
<c:forEach var="rec" items="${r.records}"><tr><c:forEach var="v" items="${rec.values}"><td><c:out value="${v}"/></td></c:forEach></tr></c:forEach>
</table>
</body></html>
