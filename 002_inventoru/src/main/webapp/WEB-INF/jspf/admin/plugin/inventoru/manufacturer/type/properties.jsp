<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="action" value="manufacturerType.do"/><c:set var="name" value="Manufacturer types"/>
<%@ include file="/WEB-INF/jspf/admin/plugin/inventoru/type/properties.jspf" %>
