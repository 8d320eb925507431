<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>AIxflow</title><script src="/js/host.js"></script></head><body>
<h3>AIxflow</h3>
<p>API URL: <c:out value="${form.response.apiUrl}"/></p>
<p>API key configured: ${form.response.apiKeyConfigured}</p>
<form method="post" action="admin_check.do?action=testConnection" onsubmit="return post(this)"><button>Test connection</button></form>
<pre id="answer"></pre>
</body></html>
