/*
 * Admin handlers for the item type tree: listing the children of one parent with a breadcrumb
 * path, the edit form, saving, deleting, editing properties and a serial-tracking report. Before
 * each write that can change serial tracking, the handler takes the set of tracked type ids,
 * writes, then passes that set to checkNewlyTracked. It then flushes ItemTypeCache. The flush
 * matters because the breadcrumb, checkParent and effective properties all read the cache. Walks
 * up the parent chain keep a set of visited ids, so they end on a missing type or a loop instead
 * of running forever.
 */
package org.teldatra.plugin.inventoru.action;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.struts.action.ActionForward;
import org.teldatra.action.base.BaseAction;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.dao.param.ParamDAO;
import org.teldatra.plugin.inventoru.cache.ItemTypeCache;
import org.teldatra.plugin.inventoru.dao.ItemTypeDAO;
import org.teldatra.plugin.inventoru.model.ItemType;
import org.teldatra.plugin.inventoru.model.ItemTypeProperties;
import org.teldatra.plugin.inventoru.service.SerialTrackingGuard;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;
import ru.bgcrm.util.sql.ConnectionSet;

@ActionServlet.Action(path = "/admin/plugin/inventoru/itemType", pathId = true)
public class ItemTypeAction extends BaseAction {
	private static final String PATH_JSP = "/WEB-INF/jspf/admin/plugin/inventoru/item/type";

	@Override
	public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception {
		// A parentId of 0 lists the top-level types.
		int parentId = form.getParamInt("parentId", 0);
		Connection con = conSet.getConnection();

		form.setResponseData("typeList", new ItemTypeDAO(con).getList(parentId));
		form.setResponseData("parentId", parentId);

		// хлебные крошки к родителю с защитой от циклов
		var path = new ArrayList<ItemType>();
		var seen = new HashSet<Integer>();
		int p = parentId;
		// seen.add returns false on a revisit, which ends a looped chain; prepending keeps the
		// path in root-first order. Example: parentId 5, type 5 has parent 2, type 2 has no
		// parent, giving path [2, 5].
		while (p > 0 && seen.add(p)) {
			ItemType t = ItemTypeCache.getType(p);
			if (t == null) break;
			path.add(0, t);
			p = t.getParentId() != null ? t.getParentId() : 0;
		}
		form.setResponseData("typePath", path);

		return html(conSet, form, PATH_JSP + "/list.jsp");
	}

	public ActionForward typeGet(DynActionForm form, ConnectionSet conSet) throws Exception {
		int id = form.getParamInt("id", 0);
		int parentId = form.getParamInt("parentId", 0);
		Connection con = conSet.getConnection();

		// With no positive id the form opens empty, for a new type under parentId.
		if (id > 0) {
			form.setResponseData("type", new ItemTypeDAO(con).get(id));
		}
		form.setResponseData("parentId", parentId);

		return html(conSet, form, PATH_JSP + "/update.jsp");
	}

	public ActionForward typeUpdate(DynActionForm form, ConnectionSet conSet) throws Exception {
		Connection con = conSet.getConnection();

		String title = form.getParam("title", "");
		if (Utils.isBlankString(title)) {
			throw new BGMessageException("Наименование не может быть пустым");
		}

		ItemType type = new ItemType();
		// A non-positive id becomes null, which marks a new type and makes checkParent skip its
		// check.
		type.setId(form.getParamInt("id", 0) > 0 ? form.getParamInt("id", 0) : null);
		type.setTitle(title);
		type.setParentId(form.getParamInt("parentId", 0));
		type.setUseParentProperties(form.getParamBoolean("useParentProps"));

		// The cycle check must run before the DAO write, or a looped tree would already be stored.
		checkParent(type.getId(), type.getParentId());

		// типы с учётом по серийным номерам до изменения, для проверки ставших учитываемыми
		var guard = new SerialTrackingGuard(con);
		Set<Integer> trackedBefore = guard.trackedTypeIds();
		new ItemTypeDAO(con).update(type, form.getUserId());
		guard.checkNewlyTracked(trackedBefore);
		// The flush comes after the write and the guard, so later cache reads see the new parent
		// and properties.
		ItemTypeCache.flush(con);

		return json(conSet, form);
	}

	public ActionForward typeDelete(DynActionForm form, ConnectionSet conSet) throws Exception {
		int id = form.getParamInt("id", 0);

		Connection con = conSet.getConnection();
		if (id > 0) {
			var dao = new ItemTypeDAO(con);
			// Only direct children are counted; any child blocks deletion.
			if (dao.getChildCount(id) > 0) {
				throw new BGMessageException("Нельзя удалить тип, у которого есть подтипы");
			}
			var guard = new SerialTrackingGuard(con);
			// Only items of this exact type are counted; subtypes are already excluded by the
			// child check above.
			int items = guard.itemIdsOfTypes(List.of(id)).size();
			if (items > 0)
				throw new BGMessageException("Нельзя удалить тип, у которого есть позиции номенклатуры ({})", items);
			dao.delete(id);
			ItemTypeCache.flush(con);
		}

		return json(conSet, form);
	}

	public ActionForward properties(DynActionForm form, ConnectionSet conSet) throws Exception {
		int id = form.getParamInt("id", 0);

		Connection con = conSet.getConnection();

		ItemType type = new ItemTypeDAO(con).get(id);
		form.setResponseData("type", type);
		form.setResponseData("parameterList", new ParamDAO(con).getParameterList("item", 0));
		// An unknown id still renders the page, just without type config.
		if (type != null) form.setResponseData("config", type.getProperties().getConfig());

		return html(conSet, form, PATH_JSP + "/properties.jsp");
	}

	/**
	 * Проверка учёта по серийным номерам: строки по позициям выбранного типа
	 * (с наследующими свойства подтипами) либо всех учитываемых типов.
	 */
	public ActionForward serialCheck(DynActionForm form, ConnectionSet conSet) throws Exception {
		Connection con = conSet.getConnection();

		// With no positive id, the report covers all currently tracked types.
		int typeId = form.getParamInt("id", 0);
		var guard = new SerialTrackingGuard(con);
		Set<Integer> typeIds;
		if (typeId > 0) {
			// подтипы, наследующие свойства родителя
			List<ItemType> types = new ItemTypeDAO(con).getFullList();
			typeIds = new HashSet<>();
			typeIds.add(typeId);
			// Repeats full passes until one adds nothing, so inheriting descendants of any depth
			// are found whatever the list order. Example: B inherits from typeId and C inherits
			// from B, with C listed first; pass one adds B, pass two adds C, pass three adds
			// nothing. A subtype that does not inherit ends its branch.
			for (boolean added = true; added;) {
				added = false;
				for (var t : types)
					if (t.isUseParentProperties() && t.getParentId() != null && typeIds.contains(t.getParentId()))
						if (typeIds.add(t.getId())) added = true;
			}
			// The title is set only when the type exists in the full list.
			types.stream().filter(t -> t.getId() == typeId).findFirst().ifPresent(t -> form.setResponseData("typeTitle", t.getTitle()));
		} else {
			typeIds = guard.trackedTypeIds();
		}
		// Collects item ids for the chosen types, then builds the report lines from those items.
		form.setResponseData("lines", guard.lines(guard.itemIdsOfTypes(typeIds)));
		return html(conSet, form, PATH_JSP + "/serial_check.jsp");
	}

	public ActionForward propertiesUpdate(DynActionForm form, ConnectionSet conSet) throws Exception {
		int id = form.getParamInt("id", 0);

		Connection con = conSet.getConnection();
		ItemTypeDAO dao = new ItemTypeDAO(con);

		ItemType type = dao.get(id);
		if (type == null) {
			throw new BGMessageException("Тип не найден");
		}

		var props = new ItemTypeProperties();
		// Properties are rebuilt entirely from the form and replace the type's stored properties.
		props.setParameterIds(form.getParamValuesList("param"));
		props.setConfig(form.getParam("config", ""));
		// With no accountingKind in the request, the consumable kind is used.
		props.setAccountingKind(form.getParam("accountingKind", ItemTypeProperties.ACCOUNTING_KIND_CONSUMABLE));
		props.setSerialTracked(form.getParamBoolean("serialTracked"));
		type.setProperties(props);

		// типы с учётом по серийным номерам до изменения, для проверки ставших учитываемыми
		var guard = new SerialTrackingGuard(con);
		Set<Integer> trackedBefore = guard.trackedTypeIds();

		// Tracked ids are captured above, before this write, so the guard can see which types
		// became tracked.
		dao.updateProperties(type, form.getUserId());
		guard.checkNewlyTracked(trackedBefore);
		ItemTypeCache.flush(con);

		return json(conSet, form);
	}

	/** Защита от превращения дерева типов в цикл. */
	private void checkParent(Integer id, Integer parentId) throws Exception {
		// A new type (null id) or a root placement cannot close a loop.
		if (id == null || parentId == null || parentId <= 0) return;

		var seen = new HashSet<Integer>();
		int p = parentId;
		// Walks up from the proposed parent; reaching id means the type would become its own
		// ancestor. Example: saving type 3 under 7 while 7's parent is 3 is rejected. An unknown
		// type or a loop that does not pass through id ends the walk without an error.
		while (p > 0 && seen.add(p)) {
			if (p == id) {
				throw new BGMessageException("Тип не может быть вложен сам в себя");
			}
			ItemType t = ItemTypeCache.getType(p);
			if (t == null) return;
			p = t.getParentId() != null ? t.getParentId() : 0;
		}
	}
}
