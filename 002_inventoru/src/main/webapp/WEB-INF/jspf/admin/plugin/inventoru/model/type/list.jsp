<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="action" value="modelType.do"/><c:set var="name" value="Model types"/>
<%@ include file="/WEB-INF/jspf/admin/plugin/inventoru/type/list.jspf" %>
