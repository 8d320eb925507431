/*
 * Builds a stock report across all warehouses, with one row per item that has a nonzero quantity
 * or reservation in at least one store. The report base class takes the column layout from
 * getColumns and fills the data through the selector that getSelector returns. That selector reads
 * grouped totals from the slave connection and turns each result row into a record. The record's
 * values are added in the same order as the columns. The available value is computed in Java
 * rather than in SQL.
 */
package org.teldatra.plugin.inventoru.action;

import java.sql.ResultSet;

import org.apache.struts.action.ActionForward;
import org.teldatra.app.l10n.Localization;
import org.teldatra.plugin.inventoru.cache.ItemTypeCache;
import org.teldatra.plugin.inventoru.model.ItemType;
import org.teldatra.plugin.report.action.ReportActionBase;
import org.teldatra.plugin.report.model.Column;
import org.teldatra.plugin.report.model.Columns;
import org.teldatra.plugin.report.model.Data;
import org.teldatra.plugin.report.model.Record;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.sql.ConnectionSet;

/**
 * Отчёт по остаткам всех складов: общий остаток каждой номенклатуры по всем складам,
 * резерв, доступное количество и число складов, где она числится.
 */
@ActionServlet.Action(path = "/user/plugin/report/plugin/inventoru/stock")
public class StockOverviewReportAction extends ReportActionBase {
	/**
	 * The six columns here match the six record.add calls in select by position, so reordering
	 * either one without the other shifts values under the wrong headings.
	 */
	private static final Columns COLUMNS = new Columns(new Column.ColumnString("item_title", null, "Номенклатура"),
	        new Column.ColumnString("item_type_title", null, "Type"), new Column.ColumnDecimal("quantity", null, "Количество"),
	        new Column.ColumnDecimal("reserved", null, "Зарезервировано"),
	        new Column.ColumnDecimal("available", null, "Доступно"), new Column.ColumnInteger("store_count", null, "Складов"));

	@Override
	public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception {
		return super.unspecified(form, conSet);
	}

	@Override
	public String getTitle() {
		return Localization.getLocalizer(Localization.getLang(), "inventoru").l("Stock across all warehouses");
	}

	@Override
	protected String getHref() {
		return "report/inventoru/stock";
	}

	@Override
	protected String getJsp() {
		return "/WEB-INF/jspf/user/plugin/inventoru/report/stock_overview.jsp";
	}

	@Override
	public Columns getColumns() {
		return COLUMNS;
	}

	@Override
	protected Selector getSelector() {
		return new Selector() {
			@Override
			protected void select(ConnectionSet conSet, Data data) throws Exception {
				// Pagination is switched off, so every grouped item comes back on one page.
				data.withoutPagination();
				try (PreparedQuery pq = new PreparedQuery(conSet.getSlaveConnection())) {
					// Rows where both quantity and reserved are zero are dropped before grouping,
					// so they add nothing to store_count. For example, stores A (5, 0), B (0, 0)
					// and C (2, 1) give quantity 7, reserved 1 and store_count 2.
					pq.addQuery(
					        "SELECT i.id, i.title, i.item_type_id, SUM(b.quantity) AS quantity, SUM(b.reserved) AS reserved, COUNT(DISTINCT b.store_id) AS store_count FROM inventoru_balance AS b INNER JOIN inventoru_item AS i ON i.id=b.item_id WHERE (b.quantity<>0 OR b.reserved<>0) GROUP BY i.id ORDER BY i.title");

					ResultSet rs = pq.executeQuery();
					while (rs.next()) {
						// An item whose type is not in the cache still gets a row, with an empty
						// type title.
						ItemType itemType = ItemTypeCache.getType(rs.getInt("item_type_id"));
						var quantity = rs.getBigDecimal("quantity");
						var reserved = rs.getBigDecimal("reserved");

						Record record = data.addRecord();
						record.add(rs.getString("title"));
						record.add(itemType != null ? itemType.getTitle() : "");
						record.add(quantity);
						record.add(reserved);
						// Available is quantity minus reserved, so 7 and 1 give 6. It goes
						// negative when more is reserved than is held.
						record.add(quantity.subtract(reserved));
						record.add(rs.getInt("store_count"));
					}
				}
			}
		};
	}
}
