<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="r" value="${form.response}"/>
<html><head><title><c:out value="${r.queue.title}"/></title></head><body>
<h3><c:out value="${r.queue.title}"/></h3>
<form method="get" action="">
<input type="hidden" name="action" value="queueShow"/>
<input type="hidden" name="queueId" value="${r.queue.id}"/>
<c:forEach var="f" items="${r.queue.properties.filters}">
<c:set var="name" value="filter${fn:toUpperCase(fn:substring(f.type, 0, 1))}${fn:substring(f.type, 1, -1)}"/>
<c:set var="list" value="${null}"/>
<c:choose>
 <c:when test="${f.type == 'status'}"><c:set var="list" value="${r.statusList}"/></c:when>
 <c:when test="${f.type == 'user'}"><c:set var="list" value="${r.userList}"/></c:when>
 <c:when test="${f.type == 'store'}"><c:set var="list" value="${r.storeList}"/></c:when>
 <c:when test="${f.type == 'item'}"><c:set var="list" value="${r.itemFilterList}"/></c:when>
 <c:when test="${f.type == 'manufacturer'}"><c:set var="list" value="${r.manufacturerFilterList}"/></c:when>
 <c:when test="${f.type == 'itemType'}"><c:set var="list" value="${r.itemTypeList}"/></c:when>
 <c:when test="${f.type == 'storeType'}"><c:set var="list" value="${r.storeTypeList}"/></c:when>
 <c:when test="${f.type == 'equipType'}"><c:set var="list" value="${r.equipTypeList}"/></c:when>
 <c:when test="${f.type == 'manufacturerType'}"><c:set var="list" value="${r.manufacturerTypeList}"/></c:when>
 <c:when test="${f.type == 'modelType'}"><c:set var="list" value="${r.modelTypeList}"/></c:when>
</c:choose>
<p><c:out value="${f.title}"/>:
<c:choose>
 <c:when test="${list != null}"><select name="${name}" multiple><c:forEach var="o" items="${list}">
  <option value="${o.id}"><c:out value="${o.title}"/></option></c:forEach></select></c:when>
 <c:when test="${f.type == 'type'}"><select name="type" multiple><c:forEach var="o" items="${f.options}">
  <option>${o}</option></c:forEach></select></c:when>
 <c:when test="${f.type == 'deleted'}"><input type="checkbox" name="filterDeleted" value="1"/></c:when>
 <c:when test="${f.paramId > 0}"><input name="param${f.paramId}value"/></c:when>
 <c:when test="${f.paramName == null && f.field != null}"><input type="date" name="${f.field}From"/> - <input type="date" name="${f.field}To"/></c:when>
 <c:otherwise><input name="${name}"/></c:otherwise>
</c:choose></p>
</c:forEach>
<c:set var="sort" value="${r.queue.properties.sortSet}"/>
<c:forEach begin="1" end="${sort.comboCount}" var="i"><c:if test="${sort.comboCount > 0}">
<p>Sort ${i}: <select name="sort${i}"><option value="0"></option><c:forEach var="m" items="${sort.modeList}" varStatus="s">
 <option value="${s.count}"><c:out value="${m.title}"/></option></c:forEach></select></p></c:if></c:forEach>
<button>Show</button>
</form>
</body></html>
