<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="action" value="itemType.do"/><c:set var="name" value="Item types"/>

<%@ include file="/WEB-INF/jspf/admin/plugin/inventoru/type/list.jspf" %>
