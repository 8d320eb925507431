package org.teldatra.plugin.inventoru.sync1c.service;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.teldatra.app.exception.BGMessageException;
import org.teldatra.app.exception.BGMessageExceptionWithoutL10n;
import org.teldatra.dao.param.ParamValueDAO;
import org.teldatra.plugin.inventoru.dao.MovementDAO;
import org.teldatra.plugin.inventoru.dao.StoreDAO;
import org.teldatra.plugin.inventoru.model.Movement;
import org.teldatra.plugin.inventoru.model.Store;
import org.teldatra.plugin.inventoru.sync1c.dao.EngineerWarehouseDAO;
import org.teldatra.plugin.inventoru.sync1c.dao.ExportQueueDAO;
import org.teldatra.plugin.inventoru.sync1c.dao.InstanceDAO;
import org.teldatra.plugin.inventoru.sync1c.model.EngineerWarehouse;
import org.teldatra.plugin.inventoru.sync1c.model.ExportQueue;
import org.teldatra.plugin.inventoru.sync1c.model.Sync1cConnector;
import org.teldatra.util.Log;

import ru.bgcrm.dao.CommonDAO;
import ru.bgcrm.dao.process.ProcessLinkDAO;
import ru.bgcrm.model.CommonObjectLink;
import ru.bgcrm.util.Utils;

public class ExportService extends CommonDAO {

	private static final Log log = Log.getLog();

	public ExportService(Connection con) {
		super(con);
	}

	/**
	 * Goes through the reserve movements of the process and, for each of their stores:
	 * 1. For an OData instance — writes the reserves off locally and records a successful queue entry
	 * 2. Otherwise — enqueues a queue entry for export to 1C
	 */
	public void enqueue(int processId) throws SQLException {
		MovementDAO movDAO = new MovementDAO(con);
		EngineerWarehouseDAO ewDAO = new EngineerWarehouseDAO(con);
		ExportQueueDAO queueDAO = new ExportQueueDAO(con);

		// gather unique store_ids from reserve movements
		List<Movement> movements = movDAO.getListByProcess(processId);
		// An ordered set sends each store to the queue once, in the order its first reserve
		// appears.
		LinkedHashSet<Integer> storeIds = new LinkedHashSet<>();
		for (Movement m : movements) {
			if ("reserve".equals(m.getType()))
				storeIds.add(m.getStoreId());
		}

		// for each store: resolve the 1C mapping — from an existing one, or from the store id
		// parameter of an instance — and enqueue the write-off; a store with no exchange is skipped
		StoreSync storeSync = new StoreSync(con);
		for (int storeId : storeIds) {
			EngineerWarehouse ew = ewDAO.getExportMapping(storeId);
			if (ew == null) {
				List<Sync1cConnector> instances = storeSync.instancesOf(storeId);

				if (instances.isEmpty()) {
					log.warn("Process {}: store {} takes part in no 1C exchange (no value in the store id parameter "
							+ "of any enabled instance) — its reserves will not be exported, nor written off in ERP",
							processId, storeId);

					continue;
				}

				if (instances.size() > 1) {
					log.warn("Store {} takes part in {} exchanges; the write-off of process {} goes to '{}'",
							storeId, instances.size(), processId, instances.get(0).getTitle());
				}

				// With several instances the first one listed is used, the same one the warning
				// above names.
				ew = storeSync.mapping(instances.get(0), storeId, 0);
			}

			// the store's ext id parameter wins over a mapping saved earlier
			Sync1cConnector instance = new InstanceDAO(con).get(ew.getInstanceId());
			// Without an instance row the saved warehouse id is used as it stands.
			String warehouseId = instance == null
					? ew.getWarehouseId()
					: warehouseIdFor(instance, storeId, ew.getWarehouseId());
			// A null here means the parameter exists but is blank; the saved value is kept in the
			// entry, and the send refuses it later because chooseWarehouseId gives null again for
			// the same blank parameter.
			if (warehouseId == null) {
				log.warn("Store {} has no value in the ext id parameter of instance {} — the queue entry keeps '{}',"
						+ " the export will refuse it until the value is filled in", storeId, ew.getInstanceId(),
						ew.getWarehouseId());

				warehouseId = ew.getWarehouseId();
			}

			// an OData instance cannot receive the write-off, so it happens locally
			if (instance != null && instance.isODataProtocol()) {
				// addSuccess returning false means another request already recorded this (process,
				// instance, store) pair; the movements are created only by the winner, so the
				// reserves are not written off twice.
				if (queueDAO.addSuccess(processId, ew.getInstanceId(), warehouseId, storeId)) {
					createWriteoffMovements(processId, storeId);

					log.info("Protocol '{}' cannot tell 1C anything: local writeoff, processId={}, storeId={}",
							instance.getProtocol(), processId, storeId);
				} else {
					log.info("Local writeoff already claimed by a concurrent request, skipped: processId={}, storeId={}",
							processId, storeId);
				}

				continue;
			}

			queueDAO.add(processId, ew.getInstanceId(), warehouseId, storeId);

			log.debug("Enqueued export: processId={}, instanceId={}, storeId={}, warehouseId={}",
					processId, ew.getInstanceId(), storeId, warehouseId);
		}
	}

	/**
	 * Names of the positions that have no 1C nomenclature code — the first five of them, with a count
	 * of the rest — or {@code null} when there are none.
	 */
	public String unmappedPositions(int processId, Sync1cConnector instance, int storeId) throws SQLException {
		return unmappedTitles(buildWriteoffRows(processId, instance, storeId));
	}

	/**
	 * Turns the rows of one write-off into the names of the positions that cannot take part in an
	 * exchange, or into {@code null} when there are none.
	 *
	 * A position without a title is listed by its {@code item_id}.
	 */
	private static String unmappedTitles(List<WriteoffRow> rows) {
		LinkedHashSet<String> titles = new LinkedHashSet<>();

		for (WriteoffRow row : rows) {
			if (!row.isExportable()) {
				// A set keeps each title once in first-seen order; an empty or null title is
				// listed as "#" plus the item id.
				titles.add(row.itemTitle() != null && !row.itemTitle().isEmpty()
						? row.itemTitle()
						: "#" + row.itemId());
			}
		}

		if (titles.isEmpty()) {
			return null;
		}

		final int UNMAPPED_NAMED = 5;	// how many positions to name, before the list becomes "and N more"
		String named = titles.stream().limit(UNMAPPED_NAMED).collect(Collectors.joining(", "));
		// For example 8 distinct titles give the first five names and the suffix with 3.
		return titles.size() > UNMAPPED_NAMED ? named + " и ещё " + (titles.size() - UNMAPPED_NAMED) : named;
	}

	/**
	 * Outcome of sending one queue entry to 1C.
	 *
	 * {@code error} is {@code null} on success.
	 */
	public record SendResult(String error, int itemsCount) {
		public boolean isSuccess() {
			return error == null;
		}
	}

	/**
	 * Builds and sends the writeoff request for one queue entry and reports what 1C said.
	 *
	 * Every reason not to send the write-off — no 1C code in the nomenclature, no warehouse id,
	 * missing request fields — is returned as {@link SendResult#error}, as is the error of the send itself.
	 */
	public SendResult sendExportQueue(ExportQueue q) throws SQLException {
		Sync1cConnector instance = new InstanceDAO(con).get(q.getInstanceId());
		if (instance == null)
			return new SendResult("Instance not found: " + q.getInstanceId(), 0);

		List<WriteoffRow> rows = buildWriteoffRows(q.getProcessId(), instance, q.getStoreId());
		ArrayList<Api1cClient.WriteoffItem> items = new ArrayList<>();
		for (WriteoffRow row : rows)
			if (row.isExportable()) {
				items.add(new Api1cClient.WriteoffItem(row.productId(), null, row.quantity(), row.serial()));
			}

		// An empty list here means no movement of the store matched at all; rows that exist but
		// are all unexportable fall through to the refusal below, so 1C never gets an empty
		// write-off for a store that has positions.
		if (rows.isEmpty()) {
			log.info("No items to write off for process_id={}, instance_id={}", q.getProcessId(), q.getInstanceId());

			return new SendResult(null, 0);
		}

		// 1C cannot identify in its nomenclature a position without a code of its own
		// — refuse it here, before the exchange
		String unmapped = unmappedTitles(rows);
		if (unmapped != null) {
			return new SendResult(
					"без кода 1С (параметр внешнего кода номенклатуры): " + unmapped
							+ " — списание в 1С не отправлено",
					0);
		}

		// the store's ext id parameter, falling back to the queue entry's value
		String warehouseId = warehouseIdFor(instance, q);

		// no warehouse, no request
		if (warehouseId == null) {
			Store store = new StoreDAO(con).get(q.getStoreId());

			return new SendResult("У склада «"
					+ (store == null ? "#" + q.getStoreId() : store.getTitle())
					+ "» не заполнен параметр внешнего кода (id "
					+ instance.getStoreExtIdParamId()
					+ ") — 1С не сможет определить склад",
					0);
		}

		// additional request fields configured in the instance, with values from the process and the store
		WriteoffFields fields = writeoffFields(instance, q.getProcessId(), q.getStoreId());
		// Field errors are checked before the warehouse id is written back, so a refused entry
		// keeps its old id.
		if (fields.error() != null)
			return new SendResult(fields.error(), 0);

		// keep the resolved id in the queue entry
		if (!warehouseId.equals(q.getWarehouseId())) {
			new ExportQueueDAO(con).updateWarehouseId(q.getId(), warehouseId);

			q.setWarehouseId(warehouseId);
		}

		String error = new Api1cClient(instance).sendWriteoff(q.getProcessId(), warehouseId, items, fields.fields());

		return new SendResult(error, items.size());
	}

	/**
	 * What the write-off document should carry, or the reason why it cannot be sent.
	 */
	public record WriteoffFields(Map<String, String> fields, String error) {
		static WriteoffFields error(String error) {
			return new WriteoffFields(Map.of(), error);
		}
	}

	/**
	 * Collects from the process and the store the values the request must carry to 1C.
	 */
	WriteoffFields writeoffFields(Sync1cConnector instance, int processId, int storeId) throws SQLException {
		List<String> contracts = List.of();
		if (!instance.getHsWriteoffContractLinkType().isEmpty())
			contracts = new ProcessLinkDAO(con).getObjectLinksWithType(processId,
					instance.getHsWriteoffContractLinkType()).stream()
							.map(CommonObjectLink::getLinkObjectTitle)
							.toList();

		Set<Integer> organizationValues = Set.of();
		if (instance.getHsWriteoffOrganizationParamId() > 0)
			organizationValues = new ParamValueDAO(con).getParamList(processId,
					instance.getHsWriteoffOrganizationParamId());

		String location = instance.isHsWriteoffLocation()
				? getParamText(storeId, instance.getStoreLocationParamId())
				: null;

		return writeoffFields(instance, contracts, organizationValues, location);
	}

	/**
	 * Pure conversion of the collected data into the request fields, or into the reason why a value
	 * is missing — kept apart from the queries so the rules can be checked without a database.
	 */
	static WriteoffFields writeoffFields(Sync1cConnector instance, List<String> contracts,
			Collection<Integer> organizationValues, String location) {
		LinkedHashMap<String, String> fields = new LinkedHashMap<>();

		String operation = instance.getHsWriteoffOperation();
		if (!operation.isEmpty()) {
			// realization needs the INN of the buyer and the contract identifier, which are not sent
			if ("realization".equalsIgnoreCase(operation))
				return WriteoffFields.error("операция '" + operation
						+ "' не поддержана: реализация требует ИНН покупателя и идентификатор договора, которые"
						+ " ERP в 1С не передаёт");
			fields.put("operation", operation);
		}

		String linkType = instance.getHsWriteoffContractLinkType();
		if (!linkType.isEmpty()) {
			// Contract titles are trimmed and de-duplicated first, so two links with the same
			// title count as one contract and blank titles count as none.
			List<String> titles = contracts.stream()
					.filter(Objects::nonNull)
					.map(String::trim)
					.filter(title -> !title.isEmpty())
					.distinct()
					.toList();

			if (titles.isEmpty())
				return WriteoffFields.error("к процессу не привязан договор (тип связи '" + linkType
						+ "') — 1С требует договор в списании");

			// several contracts: which one to use cannot be determined
			if (titles.size() > 1)
				return WriteoffFields.error("к процессу привязано несколько договоров ("
						+ String.join(", ", titles) + ") — на какой списывать в 1С, не определено");

			fields.put("contract", titles.get(0));
		}

		if (instance.isHsWriteoffOrganization()) {
			int paramId = instance.getHsWriteoffOrganizationParamId();
			String organization;

			// With no param configured the default is used as it is, even when empty; only the
			// param-based path refuses an empty default.
			if (paramId <= 0) {
				// without a param the configured default organization is used
				organization = instance.getHsWriteoffOrganizationDefault();
			} else if (organizationValues.isEmpty()) {
				// a process without the organization param falls back on the configured default
				organization = instance.getHsWriteoffOrganizationDefault();
				if (organization.isEmpty())
					return WriteoffFields.error("организация 1С не определена: у процесса не заполнен параметр "
							+ paramId + " (hs.writeoff.organization.paramId)");
			} else {
				// Values are sorted so that the unmapped list in the error comes out in a stable
				// order.
				List<Integer> values = organizationValues.stream().sorted().toList();

				// every param value must be mapped to a 1C organization
				List<Integer> unmapped = values.stream()
						.filter(value -> instance.getHsWriteoffOrganization(value).isEmpty())
						.toList();
				if (!unmapped.isEmpty())
					return WriteoffFields.error("организация 1С не определена: значения параметра "
							+ paramId + " (" + Utils.toString(unmapped)
							+ ") не сопоставлены (hs.writeoff.organization.value.<id>)");

				// Distinct values mapped to the same 1C organization count as one; e.g. values 3
				// and 7 both mapped to the same name pass, mapped to two names they are refused.
				List<String> named = values.stream()
						.map(instance::getHsWriteoffOrganization)
						.distinct()
						.toList();
				if (named.size() > 1)
					return WriteoffFields.error("у процесса несколько организаций 1С ("
							+ String.join(", ", named) + ") — от чьего имени списывать, не определено");

				organization = named.get(0);
			}

			fields.put("organization_name", organization);
		}

		if (instance.isHsWriteoffLocation()) {
			// A blank location is refused like a missing one; a present one is sent trimmed.
			if (location == null || location.isBlank())
				return WriteoffFields.error("у склада не заполнена локация (параметр "
						+ instance.getStoreLocationParamId() + ", store.locationParamId)"
						+ " — 1С требует её в списании");

			fields.put("location", location.trim());
		}

		return new WriteoffFields(fields, null);
	}

	public List<Api1cClient.WriteoffItem> buildWriteoffItems(int processId, Sync1cConnector instance, int storeId) throws SQLException {
		ArrayList<Api1cClient.WriteoffItem> items = new ArrayList<>();

		for (WriteoffRow row : buildWriteoffRows(processId, instance, storeId)) {
			if (row.isExportable())
				items.add(new Api1cClient.WriteoffItem(row.productId(), null, row.quantity(), row.serial()));
		}

		return items;
	}

	/**
	 * The write-off as it leaves ERP — positions, quantities and serial numbers, with the 1C code
	 * attached, or with the code's absence noted.
	 *
	 * One and the same list for the write-off itself ({@link #buildWriteoffItems}) and for the
	 * list of positions without a code ({@link #unmappedPositions}).
	 *
	 * @param productId id of the nomenclature position in 1C, empty when ERP has no code of
	 *                  the position — it cannot take part in an exchange
	 */
	public record WriteoffRow(int itemId, String itemTitle, String productId, BigDecimal quantity, String serial) {
		/** Whether the position can take part in an exchange with 1C. */
		public boolean isExportable() {
			return productId != null && !productId.isEmpty();
		}

		public int getItemId() {
			return itemId;
		}

		public String getItemTitle() {
			return itemTitle;
		}

		public String getProductId() {
			return productId;
		}

		public BigDecimal getQuantity() {
			return quantity;
		}

		public String getSerial() {
			return serial;
		}
	}

	/**
	 * Ids of the write-offs already reversed by a sync1c receipt of the same process.
	 */
	private static Set<Long> reversedWriteoffIds(List<Movement> movements) {
		HashSet<Long> result = new HashSet<>();

		for (Movement m : movements)
			if ("receipt".equals(m.getType()) && "sync1c".equals(m.getExtRef()) && m.getRefMovementId() > 0)
				result.add(m.getRefMovementId());

		return result;
	}

	public List<WriteoffRow> buildWriteoffRows(int processId, Sync1cConnector instance, int storeId) throws SQLException {
		MovementDAO movDAO = new MovementDAO(con);
		List<Movement> movements = movDAO.getListByProcess(processId);

		// when reserve-movements exist for (process, store), build from them;
		// otherwise use writeoff-movements directly
		boolean fromReserves = movements.stream()
				.anyMatch(m -> "reserve".equals(m.getType()) && m.getStoreId() == storeId);
		final String type = fromReserves ? "reserve" : "writeoff";

		// Only receipts with ext ref "sync1c" and a positive ref movement id count as reversals; a
		// manual receipt of the same item does not hide a write-off.
		Set<Long> reversed = reversedWriteoffIds(movements);

		ArrayList<WriteoffRow> rows = new ArrayList<>();
		for (Movement m : movements) {
			// Write-offs already reversed by a sync1c receipt are skipped, so re-sending after a
			// reversal exports only what is still written off.
			if (!type.equals(m.getType()) || m.getStoreId() != storeId || reversed.contains(m.getId()))
				continue;

			String productId = getParamText(m.getItemId(), instance.getItemExtIdParamId());
			if (productId == null || productId.isEmpty()) {
				log.warn("No ext_id param for item_id={}, param_id={} — not exportable", m.getItemId(), instance.getItemExtIdParamId());
				// An item without a code is kept as a row with an empty product id, so it is
				// reported by name instead of silently dropped.
				productId = "";
			}

			// A null serial becomes an empty string; otherwise it is trimmed.
			String serial = m.getSerialNumber() == null ? "" : m.getSerialNumber().trim();

			rows.add(new WriteoffRow(m.getItemId(), m.getItemTitle(), productId, m.getQuantity(), serial));
		}
		return rows;
	}

	/**
	 * Creates writeoff Movements from matching reserve-movements for (processId, storeId).
	 */
	public void createWriteoffMovements(int processId, int storeId) throws SQLException {
		MovementDAO movDAO = new MovementDAO(con);
		List<Movement> reserves = movDAO.getListByProcess(processId);

		for (Movement r : reserves) {
			if ("reserve".equals(r.getType()) && r.getStoreId() == storeId) {
				Movement w = new Movement();
				w.setType("writeoff");
				w.setItemId(r.getItemId());
				w.setStoreId(r.getStoreId());
				w.setQuantity(r.getQuantity());
				w.setProcessId(processId);
				w.setUserId(0);
				w.setSerialNumber(r.getSerialNumber());
				w.setComment("");
				w.setExtRef("sync1c");
				// link the writeoff to its reserve
				w.setRefMovementId(r.getId());
				movDAO.append(w);

				log.debug("Writeoff created: processId={}, itemId={}, qty={}", processId, r.getItemId(), r.getQuantity());
			}
		}
	}

	/**
	 * The closing of a successful exchange with 1C — the queue entry made final and the write-off
	 * posted, in one transaction.
	 *
	 * When posting fails, the transaction is rolled back and the entry is made final as
	 * {@code unposted} with the reason.
	 */
	public PostResult postAccepted(ExportQueue q) throws SQLException {
		ExportQueueDAO queueDAO = new ExportQueueDAO(con);

		// The pending status is claimed first, inside the same transaction as the movements; if
		// another request has already moved the entry out of pending, nothing is posted and the
		// rollback discards this attempt's work.
		if (!queueDAO.finalizePendingStatus(q.getId(), "success", q.getAttempts() + 1, null)) {
			con.rollback();

			return new PostResult(PostResult.Outcome.NOT_PENDING,
					"1С списание приняла, но запись очереди уже не ожидает отправки (процесс вернули на доработку?)"
					+ " — в ERP не проведено");
		}

		try {
			createWriteoffMovements(q.getProcessId(), q.getStoreId());

			con.commit();

			return new PostResult(PostResult.Outcome.POSTED, null);
		} catch (Exception e) {
			// 1C has accepted the write-off already, so the entry is made final as unposted
			con.rollback();

			String error = "1С списание приняла, в ERP не проведено: "
					+ (e.getMessage() != null ? e.getMessage() : e.getClass().getName());

			queueDAO.finalizePendingStatus(q.getId(), "unposted", q.getAttempts() + 1, error);

			con.commit();

			return new PostResult(PostResult.Outcome.UNPOSTED, error);
		}
	}

	public record PostResult(Outcome outcome, String error) {
		public enum Outcome {
			POSTED,
			NOT_PENDING,
			UNPOSTED
		}
	}

	/**
	 * Reverses the sync1c write-offs of the process with receipts of the same items to the same store,
	 * then marks the process's queue entries as reversed.
	 *
	 * The receipt is created by the common {@link MovementDAO#append}; its refusal is reported
	 * as a message to the user.
	 */
	public void reverseWriteoffMovements(int processId) throws SQLException, BGMessageException {
		MovementDAO movDAO = new MovementDAO(con);
		List<Movement> movements = movDAO.getListByProcess(processId);

		Set<Long> reversedWriteoffIds = reversedWriteoffIds(movements);

		for (Movement w : movements) {
			if (!"writeoff".equals(w.getType()) || !"sync1c".equals(w.getExtRef()))
				continue;

			// write-off already reversed earlier
			if (reversedWriteoffIds.contains(w.getId()))
				continue;

			// a serial unit already back on the write-off's store needs no receipt
			String serial = w.getSerialNumber() == null ? "" : w.getSerialNumber().trim();

			if (!serial.isEmpty()) {
				var unit = movDAO.findUnit(serial);

				// The receipt is skipped only when exactly one unit carries the serial and it sits
				// on the write-off's store as the same item; any other count or place still gets a
				// receipt.
				if (unit.count() == 1 && unit.storeId() == w.getStoreId() && unit.itemId() == w.getItemId()) {
					log.info("Writeoff #{} needs no reversal: unit {} is back on the store already",
							w.getId(), serial);

					continue;
				}
			}

			Movement r = new Movement();
			r.setType("receipt");
			r.setItemId(w.getItemId());
			r.setStoreId(w.getStoreId());
			r.setQuantity(w.getQuantity());
			r.setProcessId(processId);
			r.setUserId(0);
			r.setSerialNumber(w.getSerialNumber());
			r.setComment("Reversal of writeoff #" + w.getId());
			r.setExtRef("sync1c");
			r.setRefMovementId(w.getId());

			try {
				movDAO.append(r);
			} catch (IllegalStateException e) {
				throw new BGMessageExceptionWithoutL10n(e.getMessage());
			}

			log.debug("Writeoff reversed: processId={}, itemId={}, qty={}", processId, w.getItemId(), w.getQuantity());
		}

		// Queue entries are marked reversed even when every write-off was skipped as already
		// reversed or already back on the store.
		new ExportQueueDAO(con).markReversed(processId);
	}

	private String getParamText(int objectId, int paramId) throws SQLException {
		// A non-positive param id means the parameter is not configured and reads as absent, never
		// as a query.
		if (paramId <= 0)
			return null;
		return new ParamValueDAO(con).getParamText(objectId, paramId);
	}

	/** Take the warehouse id by the store's ext id parameter. */
	String warehouseIdFor(Sync1cConnector instance, int storeId, String fallback) throws SQLException {
		String fromParam = getParamText(storeId, instance.getStoreExtIdParamId());

		String chosen = chooseWarehouseId(fromParam, fallback);

		// log when the parameter overrides a non-manual saved value
		if (chosen != null && !chosen.equals(fallback) && Utils.notBlankString(fallback)
				&& !fallback.startsWith("manual:"))
			log.info("Warehouse id of store {} taken from its parameter: '{}' instead of '{}'",
					storeId, chosen, fallback);

		return chosen;
	}

	private String warehouseIdFor(Sync1cConnector instance, ExportQueue q) throws SQLException {
		return warehouseIdFor(instance, q.getStoreId(), q.getWarehouseId());
	}

	/**
	 * The store's parameter wins over the saved value; only a missing parameter falls back to it.
	 *
	 * @return {@code null} when the parameter is set but blank — 1C must not get a blank warehouse id
	 */
	static String chooseWarehouseId(String fromParam, String fromQueue) {
		// Only a missing parameter falls back to the saved value; a set but blank parameter yields
		// null, e.g. fromParam "  " gives null while fromParam null with fromQueue "W1" gives
		// "W1".
		if (fromParam == null)
			return fromQueue;

		String value = fromParam.trim();

		return value.isEmpty() ? null : value;
	}
}
