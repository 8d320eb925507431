<p><a href="/user/plugin/inventoru/item.do?action=create">New item</a></p>
