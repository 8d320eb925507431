<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="action" value="storeType.do"/><c:set var="name" value="Store types"/>
<c:set var="extra"><p>Statuses:</p><c:forEach var="s" items="${form.response.statusList}"><c:set var="checked" value=""/>
<c:forEach var="id" items="${form.response.type.properties.statusIds}"><c:if test="${id == s.id}"><c:set var="checked" value="checked"/></c:if></c:forEach>
<label><input type="checkbox" name="status" value="${s.id}" ${checked}/> <c:out value="${s.title}"/></label><br/></c:forEach></c:set>
<%@ include file="/WEB-INF/jspf/admin/plugin/inventoru/type/properties.jspf" %>
