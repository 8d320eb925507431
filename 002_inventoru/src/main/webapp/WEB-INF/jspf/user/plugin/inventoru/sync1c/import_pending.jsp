<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="v" value="${form.response.view}"/>
<c:set var="back" value="import_pending.do?storeId=${v.storeId}&kind=${v.kind}"/>
<html><head><title>1C import</title><script src="/js/host.js"></script></head><body>
<h3>1C import: ${v.rowCount} rows</h3>
<form method="get" action="">
Store <select name="storeId"><option value="0">all</option><c:forEach var="s" items="${v.stores}">
<option value="${s.key}" ${s.key == v.storeId ? 'selected' : ''}><c:out value="${s.value}"/></option></c:forEach></select>
Kind <select name="kind"><c:forEach var="k" items="${['', 'conflict', 'quantity', 'serial_in', 'serial_out', 'uncovered']}">
<option ${k == v.kind ? 'selected' : ''}>${k}</option></c:forEach></select> <button>Show</button></form>
<form method="post" action="import_pending.do?action=applyAll&storeId=${v.storeId}&kind=${v.kind}" style="display:inline" onsubmit="return post(this)"><button>Apply all</button></form>
<form method="post" action="import_pending.do?action=rejectAll&storeId=${v.storeId}&kind=${v.kind}" style="display:inline" onsubmit="return post(this, '${back}')"><button>Reject all</button></form>
<pre id="answer"></pre>
<c:forEach var="g" items="${v.groups}">
<h4><c:out value="${g.storeTitle}"/>: <c:out value="${g.itemTitle}"/> (in ${g.in}, out ${g.out}, conflicts ${g.conflicts})</h4>
<table border="1"><tr><th>Action</th><th>Serial</th><th>Quantity</th><th>Current</th><th>Note</th><th></th></tr>
<c:forEach var="p" items="${g.rows}"><tr><td>${p.action}</td><td><c:out value="${p.serial}"/></td><td>${p.quantity}</td>
<td>${p.currentQuantity}</td><td><c:out value="${p.note}"/></td>
<td><form method="post" action="import_pending.do?action=apply&id=${p.id}" style="display:inline" onsubmit="return post(this, '${back}')">
<c:if test="${p.returnAcceptable}"><label><input type="checkbox" name="acceptReturn" value="1"/> accept return</label></c:if><button>apply</button></form>
<form method="post" action="import_pending.do?action=reject&id=${p.id}" style="display:inline" onsubmit="return post(this, '${back}')"><button>reject</button></form></td></tr></c:forEach>
</table>
</c:forEach>
</body></html>
