<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<p><a href="/user/plugin/inventoru/store.do?action=my">My stores</a>
<c:if test="${canCreateStore}"> <a href="/user/plugin/inventoru/store.do?action=create">New store</a></c:if></p>
