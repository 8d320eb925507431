<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="action" value="itemType.do"/><c:set var="name" value="Item types"/>
<c:set var="p" value="${form.response.type.properties}"/>
<c:set var="extra"><p>Accounting <select name="accountingKind"><option value="consumable">consumable</option>
<option value="asset" ${p.accountingKind == 'asset' ? 'selected' : ''}>asset</option></select>
<label><input type="checkbox" name="serialTracked" value="1" ${p.serialTracked ? 'checked' : ''}/> serial tracked</label></p></c:set>
<%@ include file="/WEB-INF/jspf/admin/plugin/inventoru/type/properties.jspf" %>
