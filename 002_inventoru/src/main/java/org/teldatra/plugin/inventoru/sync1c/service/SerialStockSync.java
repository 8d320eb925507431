/*
 * Reconciles the stock that 1C reports for one item on one store with the device cards and
 * serial-less quantity kept here. It records the differences as pending import rows, then
 * describes and applies those rows. reconcile splits the 1C rows into serials and a serial-less
 * amount. It attaches units straight away where the accounting plan allows it. It upserts
 * serial_in, serial_out and uncovered rows and deletes the ones no longer kept. describe sets the
 * operator's note and conflict flags for a row, and apply or applyAll carry rows out. Every DAO
 * and service here is built on the one shared connection. applyAll's savepoints need that
 * connection in a transaction with auto-commit off.
 */
package org.teldatra.plugin.inventoru.sync1c.service;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.teldatra.app.exception.BGMessageException;
import org.teldatra.app.exception.BGMessageExceptionWithoutL10n;
import org.teldatra.app.l10n.Localizer;
import org.teldatra.plugin.inventoru.dao.DeviceDAO;
import org.teldatra.plugin.inventoru.dao.ItemDAO;
import org.teldatra.plugin.inventoru.dao.MovementDAO;
import org.teldatra.plugin.inventoru.dao.StoreDAO;
import org.teldatra.plugin.inventoru.model.Device;
import org.teldatra.plugin.inventoru.model.Movement;
import org.teldatra.plugin.inventoru.model.Units;
import org.teldatra.plugin.inventoru.service.DeviceAccountingService;
import org.teldatra.plugin.inventoru.sync1c.dao.EngineerWarehouseDAO;
import org.teldatra.plugin.inventoru.sync1c.dao.ImportPendingDAO;
import org.teldatra.plugin.inventoru.sync1c.model.Api1cStock;
import org.teldatra.plugin.inventoru.sync1c.model.EngineerWarehouse;
import org.teldatra.plugin.inventoru.sync1c.model.ImportPending;
import org.teldatra.util.Log;
import org.teldatra.util.sql.PreparedQuery;

/**
 * Reconciles the 1C stock of one item on an engineer warehouse into
 * pending rows (serial-in, serial-out, uncovered), describes these rows
 * and applies them.
 */
public class SerialStockSync {

	private static final Log log = Log.getLog();

	/**
	 * Text written as the comment of each device save and adjustment movement made here.
	 */
	private static final String COMMENT = "Импорт остатков 1С";

	/**
	 * Shared by every DAO and service this class creates, so their reads and writes all run on the
	 * caller's connection.
	 */
	private final Connection con;

	public SerialStockSync(Connection con) {
		this.con = con;
	}

	/**
	 * Re-derives this item's pending rows on this store from the latest
	 * rows reported by 1C.
	 */
	public void reconcile(int instanceId, EngineerWarehouse ew, int storeId, int itemId, List<Api1cStock> rows) throws SQLException {
		// Keeps the order 1C gave the serials and drops repeats, so serial_in rows are upserted in
		// report order.
		LinkedHashSet<String> serials = new LinkedHashSet<>();
		// withoutSerial adds up blank-serial rows; total adds up every row at its reported count.
		// Rows (A,1), (B,2) and (blank,3) give total 6, withoutSerial 3 and serials {A,B}.
		BigDecimal withoutSerial = BigDecimal.ZERO;
		BigDecimal total = BigDecimal.ZERO;
		for (var row : rows) {
			total = total.add(row.getStocks());
			// A null serial and a whitespace-only serial both count as serial-less.
			var serial = row.getSerial() == null ? "" : row.getSerial().trim();
			if (serial.isEmpty()) {
				withoutSerial = withoutSerial.add(row.getStocks());
				continue;
			}
			// A serial number names exactly one device, whatever count
			// 1C puts next to it.
			if (row.getStocks().compareTo(BigDecimal.ONE) != 0)
				log.warn("1C reports serial {} of product {} with quantity {}, taken as one unit", serial,
						row.getProductId(), row.getStocks());
			// add returns false for a serial already seen, so the repeat is logged and not counted
			// again.
			if (!serials.add(serial))
				log.warn("1C reports serial {} of product {} twice on one store, taken once", serial,
						row.getProductId());
		}
		// Trimmed, non-blank serials of this item's non-deleted cards on this store.
		var counted = countedSerials(itemId, storeId);
		// Units are reconciled one by one only on stores whose serials 1C
		// keeps, and only when 1C shows serials for the item or nothing at all.
		var master = new EngineerWarehouseDAO(con).isSerialMasterStore(storeId);
		// A master store whose 1C rows are all serial-less with total 5 falls to the quantity
		// branch. A master store with total 0 goes per unit, so each counted serial gets a
		// serial_out row.
		var perUnit = master && (!serials.isEmpty() || total.signum() == 0);
		// rows.get(0) is only reached when serials is non-empty, so rows has at least one element.
		if (!master && !serials.isEmpty())
			log.info("Store {} is not kept by 1C: serials of product {} taken as a quantity only", storeId,
					rows.get(0).getProductId());

		var pendingDao = new ImportPendingDAO(con);
		// Keys are the action, a bar and the serial; the uncovered key has an empty serial. The
		// set is passed to deleteSerialPendingExcept once all upserts are done.
		var keep = new HashSet<String>();

		BigDecimal target;
		if (perUnit) {
			for (var serial : serials) {
				// Already carded on this store: nothing to record.
				if (counted.contains(serial))
					continue;
				// A pending serial_in row is left only when attach does not attach the unit
				// itself.
				if (!attach(serial, itemId, storeId)) {
					pendingDao.upsert(instanceId, ew.getId(), storeId, itemId, serial, "serial_in", BigDecimal.ONE);
					keep.add("serial_in|" + serial);
				}
			}
			// Units carded here that 1C no longer shows get a serial_out row with quantity zero.
			for (var serial : counted) {
				if (serials.contains(serial))
					continue;
				pendingDao.upsert(instanceId, ew.getId(), storeId, itemId, serial, "serial_out", BigDecimal.ZERO);
				keep.add("serial_out|" + serial);
			}
			// In per-unit mode the serials are covered by their own rows, so only the serial-less
			// amount is left for the uncovered row.
			target = withoutSerial;
		} else {
			// Total 7 with 4 cards gives target 3. Total 2 with 4 cards gives -2, which
			// describeUncovered and applyUncovered treat as a conflict.
			target = total.subtract(BigDecimal.valueOf(deviceCount(itemId, storeId)));
		}
		var currentUncovered = uncovered(itemId, storeId);
		// compareTo ignores scale, so 3 and 3.00 count as equal and no row is written.
		if (target.compareTo(currentUncovered) != 0) {
			pendingDao.upsert(instanceId, ew.getId(), storeId, itemId, "", "uncovered", target);
			keep.add("uncovered|");
		}
		// Runs after every upsert, so keep holds every row produced in this pass.
		pendingDao.deleteSerialPendingExcept(ew.getId(), itemId, keep);
		pendingDao.deleteIfPending(ew.getId(), itemId);
	}

	/**
	 * Attaches a unit shown by 1C to the store. Returns whether the unit
	 * was attached.
	 */
	private boolean attach(String serial, int itemId, int storeId) throws SQLException {
		// A unit written off in a process is left to the operator.
		if (writtenOffInProcess(serial) != null)
			return false;

		// existing is null when no card has this serial; unitOn then builds a new card.
		var deviceDao = new DeviceDAO(con);
		var existing = deviceDao.getBySerialLocked(serial);
		var target = unitOn(existing, serial, itemId, storeId);
		var accounting = new DeviceAccountingService(con);
		// Only an ATTACH plan is saved here; any other kind leaves the unit to a pending row.
		var plan = accounting.plan(existing, target, DeviceAccountingService.Source.ONEC);
		if (plan.getKind() != DeviceAccountingService.Kind.ATTACH)
			return false;

		try {
			// The user id passed is 0, while apply passes the operator's id.
			accounting.save(existing, target, 0, DeviceAccountingService.Source.ONEC, COMMENT);
			return true;
		} catch (BGMessageException e) {
			// A refused save leaves the unit on a pending row instead of
			// aborting the import.
			log.warn("Unit {} not attached to store {}: {}", serial, storeId,
					 e.getMessage(Localizer.TRANSPARENT));
			return false;
		}
	}

	/** Fills the note and the conflict flags of a pending row. */
	public void describe(ImportPending p) throws SQLException {
		// Resetting first means describing the same row again starts from blank flags.
		p.setNote("");
		p.setConflict(false);
		p.setReturnAcceptable(false);

		// The default branch covers plain quantity rows, whose action is empty.
		switch (p.getAction()) {
		case "serial_in" -> describeIn(p);
		case "serial_out" -> describeOut(p);
		case "uncovered" -> describeUncovered(p);
		default -> {
			var devices = deviceCount(p.getItemId(), p.getStoreId());
			// With 3 cards and quantity 2 the row is a conflict. With no cards the check is
			// skipped.
			if (devices > 0 && p.getQuantity().compareTo(BigDecimal.valueOf(devices)) < 0) {
				p.setConflict(true);
				p.setNote("на складе " + devices + " единиц с серийными номерами — остаток меньше их не установить");
			}
			var unitProblem = pieceFraction(p);
			if (unitProblem != null) {
				p.setConflict(true);
				// A fractional piece quantity replaces the note about cards rather than adding to
				// it.
				p.setNote(unitProblem);
			}
			var origin = writtenOffWithout1c(p);
			// The origin note is added without setting conflict.
			if (origin != null)
				p.setNote(p.getNote().isEmpty() ? origin : p.getNote() + "; " + origin);
		}
		}

		// Added after every branch, so any conflicting row ends with this warning.
		if (p.isConflict())
			p.setNote(p.getNote()
					+ ". Отклонение не поможет: пока 1С показывает то же, строка"
					+ " вернётся со следующим импортом");
	}

	private void describeIn(ImportPending p) throws SQLException {
		var device = new DeviceDAO(con).getBySerial(p.getSerial());
		// Only the same serial already on this store under this item counts as done.
		if (device != null && device.getStoreId() == p.getStoreId() && device.getItemId() == p.getItemId()) {
			p.setNote("уже на складе — строка закроется");
			return;
		}
		var writeoff = writtenOffInProcess(p.getSerial());
		if (writeoff != null) {
			// A writeoff made after the 1C snapshot closes the row.
			if (writeoff.getTime().after(p.getImportedAt())) {
				p.setNote("списана в процессе " + writeoff.processId()
						+ " после этого снимка 1С — строка закроется");
				return;
			}
			// An older writeoff is a conflict the operator can resolve with acceptReturn in apply.
			p.setConflict(true);
			p.setReturnAcceptable(true);
			p.setNote("списана в процессе " + writeoff.processId() + ", а 1С показывает её на складе"
					+ " — если 1С действительно вернула единицу, примите возврат");
			return;
		}
		// A serial-tracked unit on a store not kept by 1C is not moved away automatically.
		if (device != null && device.getStoreId() > 0
				&& device.getStoreId() != p.getStoreId()
				&& new DeviceAccountingService(con).isSerialTracked(device.getItemId())
				&& !new EngineerWarehouseDAO(con).isSerialMasterStore(device.getStoreId())) {
			p.setConflict(true);
			p.setNote("числится на складе «" + storeTitle(device.getStoreId())
					+ "», который 1С не ведёт: переместите её оттуда сами");
			return;
		}
		// The remaining cases take their note and conflict flag from the same kind of plan attach
		// uses.
		var accounting = new DeviceAccountingService(con);
		var plan = accounting.plan(device, unitOn(device, p.getSerial(), p.getItemId(), p.getStoreId()), DeviceAccountingService.Source.ONEC);
		p.setConflict(plan.isError());
		p.setNote(accounting.describe(plan));
	}

	private void describeOut(ImportPending p) throws SQLException {
		var device = new DeviceDAO(con).getBySerial(p.getSerial());
		// A missing card, or one on another store or under another item, means the unit has
		// already left.
		if (device == null || device.getStoreId() != p.getStoreId() || device.getItemId() != p.getItemId()) {
			p.setNote("уже не на складе — строка закроется");
			return;
		}
		// A reserve value above zero names a process; zero or below is shown as a reserve without
		// one.
		var reserve = new MovementDAO(con).getActiveReserveProcessId(p.getSerial());
		if (reserve != null) {
			p.setConflict(true);
			p.setNote("зарезервирована" + (reserve > 0 ? " в процессе " + reserve : "")
					+ " — 1С её со склада убрала; снимите резерв"
					+ " или выясните с 1С");
			return;
		}
		p.setNote("уходит со склада — корректировка на одну единицу");
	}

	private void describeUncovered(ImportPending p) throws SQLException {
		// Current uncovered quantity, stored for display next to the target.
		p.setCurrentQuantity(uncovered(p.getItemId(), p.getStoreId()));
		// A negative target comes from reconcile's quantity branch when 1C's total is below the
		// card count.
		if (p.getQuantity().signum() < 0) {
			p.setConflict(true);
			p.setNote("по 1С единиц на " + p.getQuantity().negate().stripTrailingZeros().toPlainString()
					+ " меньше, чем числится в ERP, а каких — 1С не сообщает:"
					+ " спишите их по серийным номерам");
			return;
		}
		// stripTrailingZeros shows 3.000 as "3".
		p.setNote("без серийных номеров станет "
				+ p.getQuantity().stripTrailingZeros().toPlainString() + " (сейчас "
				+ uncovered(p.getItemId(), p.getStoreId()).stripTrailingZeros().toPlainString() + ")");
		var origin = writtenOffWithout1c(p);
		if (origin != null)
			p.setNote(p.getNote() + "; " + origin);
	}

	/**
	 * @param acceptReturn {@code true} to accept the return of a written-off
	 *        unit that 1C shows on the store.
	 */
	public void apply(ImportPending p, int userId, boolean acceptReturn) throws SQLException, BGMessageException {
		var pendingDao = new ImportPendingDAO(con);
		// A row without an action is a plain quantity, applied by the DAO.
		if ("".equals(p.getAction())) {
			var unitProblem = pieceFraction(p);
			if (unitProblem != null)
				throw new BGMessageExceptionWithoutL10n(unitProblem);
			var devices = deviceCount(p.getItemId(), p.getStoreId());
			if (devices > 0 && p.getQuantity().compareTo(BigDecimal.valueOf(devices)) < 0)
				throw new BGMessageExceptionWithoutL10n(
						"На складе {} единиц «{}» с серийными номерами — остаток {}"
						+ " меньше их не установить; уберите лишние списанием"
						+ " по серийным номерам",
						devices, itemTitle(p.getItemId()),
						p.getQuantity().stripTrailingZeros().toPlainString());
			try {
				// A DAO IllegalStateException is rethrown as a message exception carrying its
				// text.
				pendingDao.apply(p.getId(), userId);
			} catch (IllegalStateException e) {
				throw new BGMessageExceptionWithoutL10n(e.getMessage());
			}
			return;
		}

		// The claim comes before the action, and both run on this connection. A rollback to
		// applyAll's savepoint therefore undoes the claim too.
		if (!pendingDao.claimApplied(p.getId(), userId))
			throw new BGMessageExceptionWithoutL10n("Строка уже проведена или отклонена");
		try {
			switch (p.getAction()) {
			case "serial_in" -> applyIn(p, userId, acceptReturn);
			case "serial_out" -> applyOut(p, userId);
			case "uncovered" -> applyUncovered(p, userId);
			// An unknown action ends up in the same message exception as DAO failures.
			default -> throw new IllegalStateException("Unknown action: " + p.getAction());
			}
		} catch (IllegalStateException e) {
			throw new BGMessageExceptionWithoutL10n(e.getMessage());
		}
	}

	private void applyIn(ImportPending p, int userId, boolean acceptReturn) throws SQLException, BGMessageException {
		var deviceDao = new DeviceDAO(con);
		var device = deviceDao.getBySerial(p.getSerial());
		// Already in place: the claimed row closes with no change.
		if (device != null && device.getStoreId() == p.getStoreId() && device.getItemId() == p.getItemId())
			return;

		var writeoff = writtenOffInProcess(p.getSerial());
		if (writeoff != null) {
			if (writeoff.getTime().after(p.getImportedAt()))
				return;
			// applyAll always passes false, so there such rows are refused and rolled back.
			if (!acceptReturn)
				throw new BGMessageExceptionWithoutL10n("Единица «{}» списана в процессе {},"
						+ " а 1С показывает её на складе. Если 1С действительно вернула её,"
						+ " примите возврат", p.getSerial(), writeoff.processId());
		}
		// Same guard as describeIn: a serial-tracked unit on a store 1C does not keep is not
		// moved.
		if (device != null && device.getStoreId() > 0
				&& device.getStoreId() != p.getStoreId()
				&& new DeviceAccountingService(con).isSerialTracked(device.getItemId())
				&& !new EngineerWarehouseDAO(con).isSerialMasterStore(device.getStoreId()))
			throw new BGMessageExceptionWithoutL10n("Единица «{}» числится на складе «{}»,"
					+ " который 1С не ведёт: переместите её оттуда сами",
					p.getSerial(), storeTitle(device.getStoreId()));

		// With no card for the serial, unitOn builds a new one, so this save creates it on the
		// store.
		new DeviceAccountingService(con).save(device,
				unitOn(device, p.getSerial(), p.getItemId(), p.getStoreId()), userId, DeviceAccountingService.Source.ONEC, COMMENT);
	}

	private void applyOut(ImportPending p, int userId) throws SQLException, BGMessageException {
		var device = new DeviceDAO(con).getBySerial(p.getSerial());
		if (device == null || device.getStoreId() != p.getStoreId() || device.getItemId() != p.getItemId())
			// The unit is no longer on this store: nothing to adjust.
			return;

		// A reserved unit is refused here, as describeOut flags it.
		var reserve = new MovementDAO(con).getActiveReserveProcessId(p.getSerial());
		if (reserve != null)
			throw new BGMessageExceptionWithoutL10n("Единица «{}» зарезервирована{} — 1С её со"
					+ " склада убрала; снимите резерв или выясните с 1С", p.getSerial(),
					reserve > 0 ? " в процессе " + reserve : "");

		// One adjustment of -1 under this serial takes the unit off the store.
		new MovementDAO(con).append(movement(p, new BigDecimal("-1"), p.getSerial(), userId));
	}

	private void applyUncovered(ImportPending p, int userId) throws SQLException, BGMessageException {
		if (p.getQuantity().signum() < 0)
			throw new BGMessageExceptionWithoutL10n("По 1С единиц «{}» на {} меньше, чем"
					+ " числится в ERP, а каких — 1С не сообщает: спишите их по серийным номерам",
					itemTitle(p.getItemId()), p.getQuantity().negate().stripTrailingZeros().toPlainString());

		// The delta is recomputed at apply time. Target 5 with 3 uncovered now adds +2; if
		// uncovered already reached 5, nothing is written.
		var delta = p.getQuantity().subtract(uncovered(p.getItemId(), p.getStoreId()));
		if (delta.signum() == 0)
			return;
		new MovementDAO(con).append(movement(p, delta, "", userId));
	}

	private String pieceFraction(ImportPending p) throws SQLException {
		// Whole quantities pass. A fractional one fails only for an existing item kept in a piece
		// unit.
		if (!Units.isFractional(p.getQuantity()))
			return null;
		var item = new ItemDAO(con).get(p.getItemId());
		return item != null && Units.isPiece(item.getUnit()) ? "«" + item.getTitle() + "» ведётся в «"
						+ item.getUnit() + "», а количество дробное: "
						+ p.getQuantity().stripTrailingZeros().toPlainString() : null;
	}

	/** Number of applied rows and the reasons of the refused ones. */
	public record Result(int applied, List<String> refused) {}

	/**
	 * Applies the rows one by one; a refused row is rolled back and
	 * reported, the others stay applied.
	 */
	public Result applyAll(List<ImportPending> list, int userId) throws SQLException {
		// Serial rows first, then the uncovered remainders, then plain quantities.
		var ordered = new ArrayList<ImportPending>();
		// An empty action comes last, so plain quantities see the serial and uncovered changes. A
		// row with any other action is left out, neither applied nor refused.
		for (var action : List.of("serial_in", "serial_out", "uncovered", "")) {
			for (var p : list)
				if (action.equals(p.getAction()))
					ordered.add(p);
		}

		int applied = 0;
		var refused = new ArrayList<String>();
		for (var p : ordered) {
			// One savepoint per row: a refusal rolls back only that row. An SQLException is not
			// caught and ends the loop.
			var savepoint = con.setSavepoint();
			try {
				apply(p, userId, false);
				applied++;
			} catch (BGMessageException e) {
				con.rollback(savepoint);
				// Each refusal reads as item title, serial if present, then the message.
				refused.add(p.getItemTitle()
						+ (p.getSerial().isEmpty() ? "" : " " + p.getSerial())
						+ ": " + e.getMessage(Localizer.TRANSPARENT));
			}
		}
		return new Result(applied, refused);
	}

	private record Writeoff(int processId, Date dt) {
		Date getTime() { return dt; }
	}

	/**
	 * The process of the writeoff of this serial, if it is the newest of its
	 * movements; a later return, transfer, receipt or adjustment gives {@code null}.
	 */
	private Writeoff writtenOffInProcess(String serial) throws SQLException {
		// Only the newest of these five movement types counts. A writeoff found there with a
		// process id above zero is returned.
		try (var pq = new PreparedQuery(con, "SELECT type, process_id, dt FROM inventoru_movement"
				+ " WHERE serial_number=? AND type IN ('receipt', 'writeoff', 'return', 'transfer', 'adjustment')"
				+ " ORDER BY id DESC LIMIT 1")) {
			var rs = pq.addString(serial).executeQuery();
			if (!rs.next() || !"writeoff".equals(rs.getString("type")) || rs.getInt("process_id") <= 0)
				return null;
			return new Writeoff(rs.getInt("process_id"), rs.getTimestamp("dt"));
		}
	}

	/**
	 * A note about the newest 1C-synced writeoff of this item on this store
	 * whose export queue entry stayed local, or {@code null} if there is none.
	 */
	private String writtenOffWithout1c(ImportPending p) throws SQLException {
		// The newest writeoff marked sync1c for this item and store whose export queue entry for
		// the same process and store has status local.
		try (var pq = new PreparedQuery(con, "SELECT m.process_id FROM inventoru_movement m"
				+ " JOIN inventoru_sync1c_export_queue q ON q.process_id = m.process_id AND q.store_id = m.store_id"
				+ " WHERE m.type = 'writeoff' AND m.ext_ref = 'sync1c' AND m.item_id = ? AND m.store_id = ?"
				+ " AND q.status = 'local' ORDER BY m.id DESC LIMIT 1")) {
			var rs = pq.addInt(p.getItemId()).addInt(p.getStoreId()).executeQuery();
			if (!rs.next())
				return null;
			return "позиция списана без 1С по процессу " + rs.getInt("process_id")
					+ " — в 1С она осталась на складе, поэтому и предлагается обратно";
		}
	}

	/**
	 * The unit as it would be on this store. Only a new card gets the serial
	 * and the item's title as its name.
	 */
	private Device unitOn(Device existing, String serial, int itemId, int storeId) throws SQLException {
		// An existing card is read again by id, and existing goes to plan and save next to it as
		// the unit's current state.
		var target = existing != null ? new DeviceDAO(con).get(existing.getId()) : new Device();
		if (existing == null) {
			target.setSerialNumber(serial);
			// A missing item gives a name of "#" and the id, as itemTitle does.
			target.setName(itemTitle(itemId));
		}
		target.setItemId(itemId);
		target.setStoreId(storeId);
		return target;
	}

	/**
	 * Blank serials are skipped here but still counted by deviceCount, so the two can differ.
	 */
	private Set<String> countedSerials(int itemId, int storeId) throws SQLException {
		var result = new LinkedHashSet<String>();
		try (var pq = new PreparedQuery(con, "SELECT serial_number FROM inventoru_device"
				+ " WHERE item_id = ? AND store_id = ? AND deleted_at IS NULL ORDER BY serial_number")) {
			var rs = pq.addInt(itemId).addInt(storeId).executeQuery();
			while (rs.next())
				if (!rs.getString(1).trim().isEmpty())
					result.add(rs.getString(1).trim());
		}
		return result;
	}

	/**
	 * Counts every non-deleted card of the item on the store, blank serials included.
	 */
	private int deviceCount(int itemId, int storeId) throws SQLException {
		try (var pq = new PreparedQuery(con, "SELECT COUNT(*) FROM inventoru_device"
				+ " WHERE item_id = ? AND store_id = ? AND deleted_at IS NULL")) {
			var rs = pq.addInt(itemId).addInt(storeId).executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	private BigDecimal uncovered(int itemId, int storeId) throws SQLException {
		return new DeviceAccountingService(con).uncovered(itemId, storeId);
	}

	/**
	 * Always an adjustment; the sign of quantity sets the direction, and serial is empty for
	 * uncovered changes.
	 */
	private static Movement movement(ImportPending p, BigDecimal quantity, String serial, int userId) {
		var m = new Movement();
		m.setType("adjustment");
		m.setItemId(p.getItemId());
		m.setStoreId(p.getStoreId());
		m.setQuantity(quantity);
		m.setUserId(userId);
		m.setSerialNumber(serial);
		m.setComment(COMMENT);
		return m;
	}

	private String storeTitle(int storeId) throws SQLException {
		var store = new StoreDAO(con).get(storeId);
		// Falls back to "#" and the id when the store is not found.
		return store != null ? store.getTitle() : "#" + storeId;
	}

	private String itemTitle(int itemId) throws SQLException {
		var item = new ItemDAO(con).get(itemId);
		return item != null ? item.getTitle() : "#" + itemId;
	}
}
