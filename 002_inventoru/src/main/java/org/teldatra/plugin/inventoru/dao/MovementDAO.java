package org.teldatra.plugin.inventoru.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.teldatra.plugin.inventoru.cache.ItemTypeCache;
import org.teldatra.plugin.inventoru.model.Item;
import org.teldatra.plugin.inventoru.model.Movement;
import org.teldatra.plugin.inventoru.model.Store;
import org.teldatra.plugin.inventoru.model.Units;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

/**
 * Movements of inventoru items, keeping the balance and the serialized units in step.
 */
public class MovementDAO extends CommonDAO
{
	private static final String SELECT_MOVEMENT = "SELECT mv.*, i.title AS item_title, s.title AS store_title, "
		+ "p.title AS process_title, rs.title AS related_store_title "
		+ "FROM inventoru_movement mv "
		+ "LEFT JOIN inventoru_item i ON i.id=mv.item_id "
		+ "LEFT JOIN inventoru_store s ON s.id=mv.store_id "
		+ "LEFT JOIN inventoru_store rs ON rs.id=mv.related_store_id "
		+ "LEFT JOIN process p ON p.id=mv.process_id";

	public MovementDAO(Connection con)
	{
		super(con);
	}

	public Movement getById(long id) throws SQLException
	{
		String query = SELECT_MOVEMENT + " WHERE mv.id=?";
		try (PreparedQuery pq = new PreparedQuery(con, query))
		{
			ResultSet rs = pq.addLong(id).executeQuery();
			if (!rs.next())
				return null;
			return fromRs(rs);
		}
	}

	/** How much of the item the user can still return to the store; never negative. */
	public BigDecimal getReturnable(int storeId, int itemId, int userId) throws SQLException
	{
		// Returnable = written off against this user's reserves, minus what came back as receipts
		// referring to those write-offs, minus what the user already returned. For example 5 - 1 -
		// 2 = 2.
		String query =
			"SELECT COALESCE((SELECT SUM(w.quantity) FROM inventoru_movement w "
			+ "  INNER JOIN inventoru_movement r ON r.id=w.ref_movement_id "
			+ "  WHERE w.type='writeoff' AND w.store_id=? AND w.item_id=? AND r.user_id=?), 0)"
			+ " - COALESCE((SELECT SUM(rc.quantity) FROM inventoru_movement rc "
			+ "  INNER JOIN inventoru_movement w ON w.id=rc.ref_movement_id AND w.type='writeoff' "
			+ "  INNER JOIN inventoru_movement r ON r.id=w.ref_movement_id "
			+ "  WHERE rc.type='receipt' AND w.store_id=? AND w.item_id=? AND r.user_id=?), 0)"
			+ " - COALESCE((SELECT SUM(quantity) FROM inventoru_movement "
			+ "  WHERE type='return' AND store_id=? AND item_id=? AND user_id=?), 0)";
		try (PreparedQuery pq = new PreparedQuery(con, query))
		{
			// The query has three subqueries with three placeholders each, always in the order
			// store, item, user, so the same triple is bound three times (nine parameters in all).
			for (int i = 0; i < 3; i++)
				pq.addInt(storeId).addInt(itemId).addInt(userId);
			ResultSet rs = pq.executeQuery();
			BigDecimal result = rs.next() ? rs.getBigDecimal(1) : BigDecimal.ZERO;
			// The SQL difference can go below zero, for example 2 written off minus 3 received
			// back, which gives -1; a negative result is reported as zero.
			return result.signum() > 0 ? result : BigDecimal.ZERO;
		}
	}

	/** True when a reserve line has been neither released nor written off. */
	public boolean isActiveReserve(long reserveId) throws SQLException
	{
		// A reserve counts as closed as soon as any unreserve or write-off refers to it, whatever
		// its quantity.
		String query = "SELECT 1 FROM inventoru_movement WHERE ref_movement_id=? AND type IN ('unreserve','writeoff') LIMIT 1";
		try (PreparedQuery pq = new PreparedQuery(con, query))
		{
			return !pq.addLong(reserveId).executeQuery().next();
		}
	}

	/**
	 * Active (not released/written off) reservation of a serialized unit, if any.
	 * @return process id of the reservation, or a non-positive one when it was reserved
	 * outside of any process; {@code null} when the unit has no active reservation.
	 */
	public Integer getActiveReserveProcessId(String serial) throws SQLException
	{
		String query = "SELECT r.process_id FROM inventoru_movement r"
			+ " WHERE r.type='reserve' AND r.serial_number=?"
			+ " AND NOT EXISTS (SELECT 1 FROM inventoru_movement x WHERE x.ref_movement_id=r.id"
			+ " AND x.type IN ('unreserve','writeoff')) LIMIT 1";
		try (PreparedQuery pq = new PreparedQuery(con, query))
		{
			ResultSet rs = pq.addString(serial).executeQuery();
			return rs.next() ? rs.getInt(1) : null;
		}
	}

	/**
	 * Whether a serialized unit can be reserved: it exists, is unique, is placed on the given
	 * item at the given store and has no active reservation.
	 * @return {@code null} if reservable, otherwise a human-readable reason.
	 */
	public String checkReservable(int itemId, int storeId, String serial) throws SQLException
	{
		UnitPlace unit = findUnit(serial);
		int count = unit.count(), deviceItemId = unit.itemId(), deviceStoreId = unit.storeId();
		if (count == 0)
			return "\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u0441 \u0441\u0435\u0440\u0438\u0439\u043d\u044b\u043c \u043d\u043e\u043c\u0435\u0440\u043e\u043c '" + serial + "' \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e";
		if (count > 1)
			return "\u0421\u0435\u0440\u0438\u0439\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 '" + serial + "' \u0443 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u0438\u0445 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432 (" + count + ")";
		// A count of 0 or more than 1 has already returned above, so itemId and storeId describe
		// the single unit.
		if (deviceItemId != itemId || deviceStoreId != storeId)
			return "\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e '" + serial + "' \u043d\u0435 \u0447\u0438\u0441\u043b\u0438\u0442\u0441\u044f \u043d\u0430 \u0441\u043a\u043b\u0430\u0434\u0435 \u00ab" + storeTitle(storeId)
				+ "\u00bb \u043a\u0430\u043a \u00ab" + itemTitle(itemId) + "\u00bb";
		Integer processId = getActiveReserveProcessId(serial);
		if (processId != null)
			return "\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e '" + serial + "' \u0443\u0436\u0435 \u0437\u0430\u0440\u0435\u0437\u0435\u0440\u0432\u0438\u0440\u043e\u0432\u0430\u043d\u043e"
				+ (processId > 0 ? " \u0432 \u043f\u0440\u043e\u0446\u0435\u0441\u0441\u0435 " + processId : "");
		return null;
	}

	/**
	 * Free (not reserved) serialized units per store/item.
	 * @return map "storeId_itemId" -> serial numbers without an active reservation.
	 */
	public Map<String, List<String>> getFreeSerials(Collection<Integer> storeIds) throws SQLException
	{
		LinkedHashMap<String, List<String>> result = new LinkedHashMap<>();
		if (storeIds.isEmpty())
			return result;
		// Store ids are joined into the SQL as integers, so no placeholders are needed. The empty
		// case returns earlier because "IN ()" is invalid.
		String query = "SELECT d.store_id, d.item_id, d.serial_number FROM inventoru_device d"
			+ " WHERE d.deleted_at IS NULL AND d.item_id>0 AND d.serial_number<>''"
			+ " AND d.store_id IN (" + storeIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")"
			+ " AND NOT EXISTS (SELECT 1 FROM inventoru_movement r WHERE r.type='reserve' AND r.serial_number=d.serial_number"
			+ " AND NOT EXISTS (SELECT 1 FROM inventoru_movement x WHERE x.ref_movement_id=r.id"
			+ " AND x.type IN ('unreserve','writeoff'))) ORDER BY d.serial_number";
		// Results are cached per item so that the type lookup runs once per item instead of once
		// per row.
		HashMap<Integer, Boolean> tracked = new HashMap<>();
		try (PreparedQuery pq = new PreparedQuery(con, query))
		{
			ResultSet rs = pq.executeQuery();
			while (rs.next())
			{
				int itemId = rs.getInt("item_id");
				Boolean isTracked = tracked.get(itemId);
				if (isTracked == null)
					tracked.put(itemId, isTracked = isSerialTracked(itemId));
				if (!isTracked)
					continue;
				// The key is "storeId_itemId"; for example store 3 and item 17 give "3_17". The
				// serials keep the query's order, sorted by serial number.
				result.computeIfAbsent(rs.getInt("store_id") + "_" + rs.getInt("item_id"),
					k -> new ArrayList<>()).add(rs.getString("serial_number"));
			}
		}
		return result;
	}

	/**
	 * count is the number of non-deleted devices that share the serial. itemId and storeId are
	 * meaningful only when count is 1.
	 */
	public record UnitPlace(int itemId, int storeId, int count) {}

	/** Where a serialized unit is physically placed: its item, store and how many devices share the serial. */
	public UnitPlace findUnit(String serial) throws SQLException
	{
		int itemId = 0, storeId = 0, count = 0;
		try (PreparedQuery pq = new PreparedQuery(con,
			"SELECT item_id, store_id FROM inventoru_device WHERE serial_number=? AND deleted_at IS NULL"))
		{
			ResultSet rs = pq.addString(serial).executeQuery();
			while (rs.next())
			{
				itemId = rs.getInt("item_id");
				storeId = rs.getInt("store_id");
				count++;
			}
		}
		return new UnitPlace(itemId, storeId, count);
	}

	public List<Movement> getListByStore(int storeId, int limit) throws SQLException
	{
		ArrayList<Movement> result = new ArrayList<>();
		String query = SELECT_MOVEMENT + " WHERE mv.store_id=? ORDER BY mv.dt DESC LIMIT ?";
		try (PreparedQuery pq = new PreparedQuery(con, query))
		{
			ResultSet rs = pq.addInt(storeId).addInt(limit).executeQuery();
			while (rs.next())
				result.add(fromRs(rs));
		}
		return result;
	}

	public List<Movement> getListByProcess(int processId) throws SQLException
	{
		ArrayList<Movement> result = new ArrayList<>();
		// reservations already released or written off within the process are left out
		String query = SELECT_MOVEMENT
			+ " WHERE mv.process_id=? AND NOT (mv.type='reserve' AND mv.id IN"
			+ " (SELECT ref_movement_id FROM inventoru_movement WHERE process_id=? AND type IN ('unreserve','writeoff') AND ref_movement_id IS NOT NULL))"
			+ " ORDER BY mv.dt DESC";
		try (PreparedQuery pq = new PreparedQuery(con, query))
		{
			// The process id is bound twice: once for the outer filter and once for the subquery.
			ResultSet rs = pq.addInt(processId).addInt(processId).executeQuery();
			while (rs.next())
				result.add(fromRs(rs));
		}
		return result;
	}

	/**
	 * Validates and inserts a movement, then updates inventoru_balance and the serialized units.
	 * For reserve and transfer throws if the free quantity is insufficient.
	 */
	public void append(Movement m) throws SQLException
	{
		// The checks run before the insert, and the balance and unit updates run after it. If any
		// check throws, no movement row is written.
		checkSerialTracked(m);
		checkUnit(m);
		checkAvailable(m);
		String insertQuery = "INSERT INTO inventoru_movement(type, item_id, store_id, quantity, "
			+ "process_id, user_id, dt, serial_number, comment, ext_ref, ref_movement_id, related_store_id) "
			+ "VALUES (?,?,?,?,?,?,NOW(),?,?,?,?,?)";
		try (PreparedQuery pq = new PreparedQuery(con, insertQuery))
		{
			pq.addString(m.getType())
				.addInt(m.getItemId())
				.addInt(m.getStoreId())
				.addBigDecimal(m.getQuantity())
				.addInt(m.getProcessId())
				.addInt(m.getUserId())
				.addString(m.getSerialNumber())
				.addString(m.getComment())
				.addString(m.getExtRef())
				.addObjects(m.getRefMovementId() > 0 ? m.getRefMovementId() : null)
				.addObjects(m.getRelatedStoreId());
			m.setId(pq.executeInsert());
		}
		// The balance update has to come before moveDevices, because checkDeviceCount compares the
		// device count with the balance as it stands after this movement.
		updateBalance(m);
		moveDevices(m);
	}

	/**
	 * Reserve / transfer are refused upfront when the posted quantity exceeds what is
	 * actually free on the store.
	 */
	private void checkAvailable(Movement m) throws SQLException
	{
		String type = m.getType();
		if (!"reserve".equals(type) && !"transfer".equals(type))
			return;
		BigDecimal available = availableQuantity(m.getStoreId(), m.getItemId());
		// A null quantity skips this check. Units.isFractional and the balance SQL receive it
		// unchanged.
		if (m.getQuantity() != null && m.getQuantity().compareTo(available) > 0)
			throw new IllegalStateException(notEnough(m.getStoreId(), m.getItemId(), m.getQuantity(), available));
	}

	/**
	 * The store and the item a movement refers to must exist and not be deleted.
	 */
	public void checkStoreAndItemAlive(int storeId, int itemId) throws SQLException
	{
		Store store = new StoreDAO(con).get(storeId);
		if (store == null || store.isDeleted())
			throw new IllegalStateException("\u0421\u043a\u043b\u0430\u0434 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0438\u043b\u0438 \u0443\u0434\u0430\u043b\u0451\u043d");
		Item item = new ItemDAO(con).get(itemId);
		if (item == null || item.isDeleted())
			throw new IllegalStateException("\u041f\u043e\u0437\u0438\u0446\u0438\u044f \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430 \u0438\u043b\u0438 \u0443\u0434\u0430\u043b\u0435\u043d\u0430");
	}

	/** Free quantity of a position on a store: quantity minus reserved. */
	private BigDecimal availableQuantity(int storeId, int itemId) throws SQLException
	{
		try (PreparedQuery pq = new PreparedQuery(con,
			"SELECT quantity-reserved FROM inventoru_balance WHERE store_id=? AND item_id=?"))
		{
			ResultSet rs = pq.addInt(storeId).addInt(itemId).executeQuery();
			return rs.next() ? rs.getBigDecimal(1) : BigDecimal.ZERO;
		}
	}

	/** Human-readable "not enough" message with the position and the store named. */
	private String notEnough(int storeId, int itemId, BigDecimal wanted, BigDecimal available) throws SQLException
	{
		return "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043e\u0441\u0442\u0430\u0442\u043a\u0430 \u043d\u0430 \u0441\u043a\u043b\u0430\u0434\u0435 \u00ab" + storeTitle(storeId) + "\u00bb: \u00ab" + itemTitle(itemId)
			+ "\u00bb \u2014 \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e " + available.stripTrailingZeros().toPlainString()
			+ ", \u0437\u0430\u043f\u0440\u043e\u0448\u0435\u043d\u043e " + wanted.stripTrailingZeros().toPlainString();
	}

	/**
	 * Per-unit accounting for serial-tracked positions: a serial number is unique, so each
	 * movement must reference exactly one physical unit. We enforce that here and that the
	 * unit is where the operation expects it.
	 */
	private void checkSerialTracked(Movement m) throws SQLException
	{
		if (!isSerialTracked(m.getItemId()))
			return;
		String type = m.getType();
		if ("reserve".equals(type))
		{
			// a serialized line reserves one specific unit: make sure it exists, is free and is here
			String reserved = m.getSerialNumber() == null ? "" : m.getSerialNumber().trim();
			if (reserved.isEmpty())
				throw new IllegalStateException("\u041f\u043e\u0437\u0438\u0446\u0438\u044f \u00ab" + itemTitle(m.getItemId())
					+ "\u00bb \u0432\u0435\u0434\u0451\u0442\u0441\u044f \u043f\u043e\u0448\u0442\u0443\u0447\u043d\u043e: \u0443\u043a\u0430\u0436\u0438\u0442\u0435 \u0441\u0435\u0440\u0438\u0439\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u0440\u0435\u0437\u0435\u0440\u0432\u0438\u0440\u0443\u0435\u043c\u043e\u0439 \u0435\u0434\u0438\u043d\u0438\u0446\u044b");
			// A reserve must be exactly one unit. compareTo treats 1 and 1.00 as equal.
			if (m.getQuantity() == null || m.getQuantity().compareTo(BigDecimal.ONE) != 0)
				throw new IllegalStateException("\u041f\u043e\u0437\u0438\u0446\u0438\u044f \u00ab" + itemTitle(m.getItemId())
					+ "\u00bb \u0432\u0435\u0434\u0451\u0442\u0441\u044f \u043f\u043e\u0448\u0442\u0443\u0447\u043d\u043e: \u0440\u0435\u0437\u0435\u0440\u0432\u0438\u0440\u0443\u0435\u0442\u0441\u044f \u043f\u043e \u043e\u0434\u043d\u043e\u0439 \u0435\u0434\u0438\u043d\u0438\u0446\u0435");
			String error = checkReservable(m.getItemId(), m.getStoreId(), reserved);
			if (error != null)
				throw new IllegalStateException(error);
			return;
		}
		// A transfer_in is appended only after its "transfer" leg has passed the per-unit checks,
		// so checking it again would fail: the unit has already moved to the target store.
		if ("unreserve".equals(type)
			|| "transfer_in".equals(type)) // mirror of an already-validated per-unit transfer
			return;
		String serial = m.getSerialNumber() == null ? "" : m.getSerialNumber().trim();
		// A manual adjustment of a serial-tracked position with no serial is a bulk recount not
		// tied to a specific unit: the physical units are reconciled separately (the Write-off
		// action on each unit's card), and a shrink must never drop below the count of known units.
		if (serial.isEmpty() && "adjustment".equals(type))
		{
			if (m.getQuantity() != null && m.getQuantity().signum() < 0)
			{
				BigDecimal after = currentQuantity(m.getStoreId(), m.getItemId()).add(m.getQuantity());
				int devices = deviceCount(m.getItemId(), m.getStoreId());
				if (after.compareTo(BigDecimal.valueOf(devices)) < 0)
					throw new IllegalStateException("\u041f\u043e\u0437\u0438\u0446\u0438\u044f \u0432\u0435\u0434\u0451\u0442\u0441\u044f \u043f\u043e\u0448\u0442\u0443\u0447\u043d\u043e: \u043d\u0430 \u0441\u043a\u043b\u0430\u0434\u0435 \u00ab" + storeTitle(m.getStoreId())
						+ "\u00bb " + devices + " \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432, \u043e\u0441\u0442\u0430\u0442\u043e\u043a \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0441\u0442\u0430\u0442\u044c \u043c\u0435\u043d\u044c\u0448\u0435 \u2014 \u0443\u0431\u0435\u0440\u0438\u0442\u0435 \u043b\u0438\u0448\u043d\u0438\u0435 \u0435\u0434\u0438\u043d\u0438\u0446\u044b"
						+ " \u043a\u043d\u043e\u043f\u043a\u043e\u0439 \u00ab\u0421\u043f\u0438\u0441\u0430\u0442\u044c \u0441\u043e \u0441\u043a\u043b\u0430\u0434\u0430\u00bb \u043d\u0430 \u043a\u0430\u0440\u0442\u043e\u0447\u043a\u0435 \u043a\u0430\u0436\u0434\u043e\u0439 \u0438\u0437 \u043d\u0438\u0445");
			}
			return;
		}
		if (serial.isEmpty())
			throw new IllegalStateException("\u041f\u043e\u0437\u0438\u0446\u0438\u044f \u0432\u0435\u0434\u0451\u0442\u0441\u044f \u043f\u043e\u0448\u0442\u0443\u0447\u043d\u043e: \u0434\u043b\u044f \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438 '" + type + "' \u043d\u0443\u0436\u0435\u043d \u0441\u0435\u0440\u0438\u0439\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440");
		// Other per-unit operations take ±1, since an adjustment carries its direction in the
		// sign.
		if (m.getQuantity() == null || m.getQuantity().abs().compareTo(BigDecimal.ONE) != 0)
			throw new IllegalStateException("\u041f\u043e\u0437\u0438\u0446\u0438\u044f \u0432\u0435\u0434\u0451\u0442\u0441\u044f \u043f\u043e\u0448\u0442\u0443\u0447\u043d\u043e: \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u044f \u043f\u0440\u043e\u0432\u043e\u0434\u0438\u0442\u0441\u044f \u043f\u043e \u043e\u0434\u043d\u043e\u0439 \u0435\u0434\u0438\u043d\u0438\u0446\u0435, \u0430 \u043d\u0435 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e\u043c "
				+ m.getQuantity());
		if ("transfer".equals(type))
		{
			Integer to = m.getRelatedStoreId();
			if (to == null || to <= 0)
				throw new IllegalStateException("\u041f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435 \u0431\u0435\u0437 \u0441\u043a\u043b\u0430\u0434\u0430-\u043f\u043e\u043b\u0443\u0447\u0430\u0442\u0435\u043b\u044f");
		}
		checkDevicePlace(m, serial);
	}

	/** The unit is here, or comes here, for this operation. */
	private void checkDevicePlace(Movement m, String serial) throws SQLException
	{
		String type = m.getType();
		// does this operation take the unit off the store, or bring it to the store?
		boolean takes = "writeoff".equals(type) || "transfer".equals(type)
			|| ("adjustment".equals(type) && m.getQuantity().signum() < 0);
		boolean brings = "receipt".equals(type) || "return".equals(type)
			|| ("adjustment".equals(type) && m.getQuantity().signum() > 0);
		if (!takes && !brings)
			return;
		UnitPlace unit = findUnit(serial);
		int itemId = unit.itemId(), storeId = unit.storeId(), count = unit.count();
		if (count > 1)
			// a serial shared by several devices doesn't identify the unit to move
			throw new IllegalStateException("\u0421\u0435\u0440\u0438\u0439\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 '" + serial + "' \u0443 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u0438\u0445 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432 (" + count + ")"
				+ " \u2014 \u043e\u0441\u0442\u0430\u0432\u044c\u0442\u0435 \u043e\u0434\u043d\u043e, \u043f\u0440\u0435\u0436\u0434\u0435 \u0447\u0435\u043c \u043f\u0440\u043e\u0432\u043e\u0434\u0438\u0442\u044c \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435");
		if (takes)
		{
			if (count == 0)
				throw new IllegalStateException("\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u0441 \u0441\u0435\u0440\u0438\u0439\u043d\u044b\u043c \u043d\u043e\u043c\u0435\u0440\u043e\u043c '" + serial + "' \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e");
			if (itemId != m.getItemId() || storeId != m.getStoreId())
				throw new IllegalStateException("\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e '" + serial + "' \u043d\u0435 \u0447\u0438\u0441\u043b\u0438\u0442\u0441\u044f \u043d\u0430 \u0441\u043a\u043b\u0430\u0434\u0435 \u00ab" + storeTitle(m.getStoreId())
					+ "\u00bb \u043a\u0430\u043a \u00ab" + itemTitle(m.getItemId()) + "\u00bb: \u043e\u043d\u043e "
					+ (storeId > 0 ? "\u043d\u0430 \u0441\u043a\u043b\u0430\u0434\u0435 \u00ab" + storeTitle(storeId) + "\u00bb" : "\u043d\u0435 \u0441\u0442\u043e\u0438\u0442 \u043d\u0438 \u043d\u0430 \u043e\u0434\u043d\u043e\u043c \u0441\u043a\u043b\u0430\u0434\u0435")
					+ (itemId > 0 ? ", \u0437\u0430\u0432\u0435\u0434\u0435\u043d\u043e \u043a\u0430\u043a \u00ab" + itemTitle(itemId) + "\u00bb" : ""));
			// a reserved unit must be released first; only a write-off by the process
			// holding the reservation goes through
			Integer reserveProcessId = getActiveReserveProcessId(serial);
			// Of all operations that take a unit, only a write-off posted by the process that
			// holds the active reservation may touch a reserved unit. A reservation made outside
			// any process (non-positive id) blocks everything except a write-off from a movement
			// with that same process id.
			if (reserveProcessId != null
					&& !("writeoff".equals(type) && reserveProcessId == m.getProcessId()))
				throw new IllegalStateException("\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e '" + serial + "' \u0437\u0430\u0440\u0435\u0437\u0435\u0440\u0432\u0438\u0440\u043e\u0432\u0430\u043d\u043e"
					+ (reserveProcessId > 0 ? " \u0432 \u043f\u0440\u043e\u0446\u0435\u0441\u0441\u0435 " + reserveProcessId : "")
					+ " \u2014 \u0441\u043d\u0438\u043c\u0438\u0442\u0435 \u0440\u0435\u0437\u0435\u0440\u0432, \u043f\u0440\u0435\u0436\u0434\u0435 \u0447\u0435\u043c " + ("transfer".equals(type) ? "\u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0430\u0442\u044c" : "\u0441\u043f\u0438\u0441\u044b\u0432\u0430\u0442\u044c") + " \u0435\u0433\u043e");
		}
		else // brings the unit to a store
		{
			// A unit still counted on some store can't be brought in again. A unit detached by a
			// write-off (store 0) can be received or returned.
			if (count == 1 && storeId > 0 && isSerialTracked(itemId))
				// a unit that already counts on a store can't be received again
				throw new IllegalStateException("\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e '" + serial + "' \u0443\u0436\u0435 \u0447\u0438\u0441\u043b\u0438\u0442\u0441\u044f \u043d\u0430 \u0441\u043a\u043b\u0430\u0434\u0435 \u00ab" + storeTitle(storeId)
					+ "\u00bb \u2014 \u043e\u043f\u0440\u0438\u0445\u043e\u0434\u043e\u0432\u0430\u0442\u044c \u0435\u0433\u043e \u0435\u0449\u0451 \u0440\u0430\u0437 \u043d\u0435\u043b\u044c\u0437\u044f");
			// A unit recorded under another serial-tracked position can't be received as this one.
			// A unit under an untracked position, or under none, is taken over by placeDevice.
			if (count == 1 && itemId > 0 && itemId != m.getItemId() && isSerialTracked(itemId))
				throw new IllegalStateException("\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e '" + serial + "' \u0437\u0430\u0432\u0435\u0434\u0435\u043d\u043e \u043a\u0430\u043a \u00ab" + itemTitle(itemId)
					+ "\u00bb, \u0430 \u043d\u0435 \u00ab" + itemTitle(m.getItemId()) + "\u00bb");
		}
	}

	/** Keeps the serialized units in sync with the fact of movement. */
	private void moveDevices(Movement m) throws SQLException
	{
		if (!isSerialTracked(m.getItemId()))
			return;
		String type = m.getType();
		// reserve/unreserve move no physical unit — a reservation doesn't put the unit on the process or off the store
		if ("reserve".equals(type) || "unreserve".equals(type))
			return;
		// incoming leg of a serial-tracked transfer: the unit already moved with the "transfer"
		// leg, so only the count on the target store is checked
		if ("transfer_in".equals(type))
		{
			checkDeviceCount(m.getItemId(), m.getStoreId());
			return;
		}
		String serial = m.getSerialNumber() == null ? "" : m.getSerialNumber().trim();
		// A recount of a serial-tracked position with no serial is a bulk correction: the balance
		// is adjusted manually and the individual units are reconciled separately (their own
		// Write-off actions on the device cards). Do not guess a device to attach to.
		if (serial.isEmpty() && "adjustment".equals(type))
		{
			checkDeviceCount(m.getItemId(), m.getStoreId());
			return;
		}
		switch (type)
		{
			case "receipt":
			case "return":
				placeDevice(m, serial, m.getStoreId());
				checkDeviceCount(m.getItemId(), m.getStoreId());
				break;
			case "writeoff":
				// Store 0 means the unit is on no store. It stays registered and can be received
				// again later.
				moveDeviceTo(serial, 0);
				checkDeviceCount(m.getItemId(), m.getStoreId());
				break;
			case "transfer":
				// The device goes to the target store here. The target store's count is checked by
				// the transfer_in leg, which transfer() appends right after this one.
				moveDeviceTo(serial, m.getRelatedStoreId());
				checkDeviceCount(m.getItemId(), m.getStoreId());
				break;
			case "adjustment":
				if (m.getQuantity().signum() > 0)
					placeDevice(m, serial, m.getStoreId());
				else
					moveDeviceTo(serial, 0);
				checkDeviceCount(m.getItemId(), m.getStoreId());
				break;
			default:
				log.warn("Unhandled movement type for a serial tracked item: {}", type);
		}
	}

	/** An integer-only unit (шт.) can't have a fractional quantity. */
	private void checkUnit(Movement m) throws SQLException
	{
		// Only fractional quantities are looked up. An unknown item id passes the check because no
		// row is found.
		if (!Units.isFractional(m.getQuantity()))
			return;
		try (PreparedQuery pq = new PreparedQuery(con, "SELECT unit, title FROM inventoru_item WHERE id=?"))
		{
			ResultSet rs = pq.addInt(m.getItemId()).executeQuery();
			if (rs.next() && Units.isPiece(rs.getString("unit")))
				throw new IllegalStateException("\u00ab" + rs.getString("title") + "\u00bb \u0432\u0435\u0434\u0451\u0442\u0441\u044f \u0432 \u00ab"
					+ rs.getString("unit") + "\u00bb \u2014 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u0442\u044c \u0446\u0435\u043b\u044b\u043c, \u0430 \u043d\u0435 "
					+ m.getQuantity().stripTrailingZeros().toPlainString());
		}
	}

	/** Whether a position is tracked per serialized unit (by the effective properties of its type). */
	private boolean isSerialTracked(int itemId) throws SQLException
	{
		// Item ids of 0 or below are never serial-tracked, which also covers detached or
		// unassigned device rows.
		if (itemId <= 0)
			return false;
		try (PreparedQuery pq = new PreparedQuery(con,
			"SELECT item_type_id FROM inventoru_item WHERE id=?"))
		{
			ResultSet rs = pq.addInt(itemId).executeQuery();
			return rs.next() && ItemTypeCache.getEffectiveProperties(rs.getInt("item_type_id")).isSerialTracked();
		}
	}

	/** Registers (or relocates) the unit with the given serial on the given store. */
	private void placeDevice(Movement m, String serial, int storeId) throws SQLException
	{
		Integer deviceId = findDeviceIdBySerial(serial);
		if (deviceId == null)
		{
			String insert = "INSERT INTO inventoru_device(device_type_id, equip_type_id, item_id, store_id, "
				+ "name, serial_number, status, created_at, created_by, updated_by) "
				+ "VALUES (0,0,?,?,?,?,'active',NOW(),?,?)";
			try (PreparedQuery pq = new PreparedQuery(con, insert))
			{
				pq.addInt(m.getItemId())
					.addInt(storeId)
					.addString(itemTitle(m.getItemId()))
					.addString(serial)
					.addInt(m.getUserId())
					.addInt(m.getUserId());
				pq.executeUpdate();
			}
		}
		else
		{
			try (PreparedQuery pq = new PreparedQuery(con,
				"UPDATE inventoru_device SET store_id=?, item_id=?, updated_at=NOW() WHERE id=?"))
			{
				// item_id is overwritten as well, so a unit brought in under a different position
				// is moved over to it. checkDevicePlace allows this only when the previous
				// position is not serial-tracked.
				pq.addInt(storeId).addInt(m.getItemId()).addInt(deviceId).executeUpdate();
			}
		}
	}

	/** Moves the unit with the given serial to another store (0 detaches it from any store). */
	private void moveDeviceTo(String serial, int storeId) throws SQLException
	{
		// When duplicates exist, LIMIT 1 picks an arbitrary row. checkDevicePlace refuses shared
		// serials before a taking operation, so in that path there is a single match.
		Integer deviceId = findDeviceIdBySerial(serial);
		if (deviceId == null)
			throw new IllegalStateException("\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u0441 \u0441\u0435\u0440\u0438\u0439\u043d\u044b\u043c \u043d\u043e\u043c\u0435\u0440\u043e\u043c '" + serial + "' \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e");
		try (PreparedQuery pq = new PreparedQuery(con,
			"UPDATE inventoru_device SET store_id=?, updated_at=NOW() WHERE id=?"))
		{
			pq.addInt(storeId).addInt(deviceId).executeUpdate();
		}
	}

	private Integer findDeviceIdBySerial(String serial) throws SQLException
	{
		try (PreparedQuery pq = new PreparedQuery(con,
			"SELECT id FROM inventoru_device WHERE serial_number=? AND deleted_at IS NULL LIMIT 1"))
		{
			ResultSet rs = pq.addString(serial).executeQuery();
			return rs.next() ? rs.getInt("id") : null;
		}
	}

	/** Current on-hand quantity of the position at the store (zero if there is no balance row yet). */
	private BigDecimal currentQuantity(int storeId, int itemId) throws SQLException
	{
		try (PreparedQuery pq = new PreparedQuery(con,
			"SELECT quantity FROM inventoru_balance WHERE store_id=? AND item_id=?"))
		{
			ResultSet rs = pq.addInt(storeId).addInt(itemId).executeQuery();
			return rs.next() ? rs.getBigDecimal("quantity") : BigDecimal.ZERO;
		}
	}

	/** Number of not deleted serialized units of the position at the store. */
	private int deviceCount(int itemId, int storeId) throws SQLException
	{
		try (PreparedQuery pq = new PreparedQuery(con,
			"SELECT COUNT(*) AS cnt FROM inventoru_device WHERE item_id=? AND store_id=? AND deleted_at IS NULL"))
		{
			ResultSet rs = pq.addInt(itemId).addInt(storeId).executeQuery();
			return rs.next() ? rs.getInt("cnt") : 0;
		}
	}

	/** Human-readable store name for error messages. */
	private String storeTitle(int storeId) throws SQLException
	{
		try (PreparedQuery pq = new PreparedQuery(con, "SELECT title FROM inventoru_store WHERE id=?"))
		{
			ResultSet rs = pq.addInt(storeId).executeQuery();
			// Unknown ids fall back to "#id" for stores and to an empty string for items, so
			// building a message never fails.
			return rs.next() ? rs.getString("title") : "#" + storeId;
		}
	}

	/** Human-readable position title for error messages. */
	private String itemTitle(int itemId) throws SQLException
	{
		try (PreparedQuery pq = new PreparedQuery(con, "SELECT title FROM inventoru_item WHERE id=?"))
		{
			ResultSet rs = pq.addInt(itemId).executeQuery();
			return rs.next() ? rs.getString("title") : "";
		}
	}

	/**
	 * The units-on-paper balance and the physical units must agree on a store. If the
	 * device count now exceeds the on-hand quantity, the operation somehow slipped past the
	 * earlier checks — refuse it instead of leaving the two silently out of step.
	 */
	private void checkDeviceCount(int itemId, int storeId) throws SQLException
	{
		// Store 0 or a negative store id holds detached units, and no balance is kept for it.
		if (storeId <= 0)
			return;
		BigDecimal quantity = currentQuantity(storeId, itemId);
		int devices = deviceCount(itemId, storeId);
		// Only an excess of devices is an error. A balance higher than the device count is
		// allowed, because units can be counted in bulk without a serial.
		if (BigDecimal.valueOf(devices).compareTo(quantity) > 0)
			throw new IllegalStateException("\u0420\u0430\u0441\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u0435 \u043f\u043e\u0448\u0442\u0443\u0447\u043d\u043e\u0433\u043e \u0443\u0447\u0451\u0442\u0430 \u043d\u0430 \u0441\u043a\u043b\u0430\u0434\u0435 \u00ab" + storeTitle(storeId)
				+ "\u00bb, \u043f\u043e\u0437\u0438\u0446\u0438\u044f \u00ab" + itemTitle(itemId) + "\u00bb: \u043e\u0441\u0442\u0430\u0442\u043e\u043a " + quantity.stripTrailingZeros().toPlainString()
				+ ", \u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432 " + devices);
	}

	/** Inter-store transfer: two movements. */
	public void transfer(int fromStoreId, int toStoreId, int itemId, BigDecimal qty, int processId, int userId, String serialNumber, String comment) throws SQLException
	{
		Movement out = new Movement();
		out.setType("transfer");
		out.setItemId(itemId);
		out.setStoreId(fromStoreId);
		out.setRelatedStoreId(toStoreId);
		out.setQuantity(qty);
		out.setProcessId(processId);
		out.setUserId(userId);
		out.setSerialNumber(serialNumber);
		out.setComment(comment);
		// The outgoing leg is appended first so that its id exists and can be used as the
		// reference of the incoming leg. If the outgoing leg throws, the incoming leg is never
		// written.
		append(out);

		Movement in = new Movement();
		in.setType("transfer_in");
		in.setItemId(itemId);
		in.setStoreId(toStoreId);
		in.setRelatedStoreId(fromStoreId);
		in.setQuantity(qty);
		in.setProcessId(processId);
		in.setUserId(userId);
		in.setSerialNumber(serialNumber);
		in.setComment(comment);
		// Both legs carry the same quantity and serial, so the source loses and the target gains
		// the same amount.
		in.setRefMovementId(out.getId());
		append(in);
	}

	/**
	 * Updates or creates a row in inventoru_balance for the given movement.
	 */
	private void updateBalance(Movement m) throws SQLException
	{
		BigDecimal qty = m.getQuantity();
		switch (m.getType())
		{
			case "receipt":
			case "adjustment":
			{
				// The same amount is bound twice: once for a new row, once to add to an existing
				// one. A new row with a negative adjustment starts at 0; for example -3 on an
				// existing 2 leaves 0, not -1.
				String balanceQuery = "INSERT INTO inventoru_balance(store_id, item_id, quantity, reserved) "
					+ "VALUES (?,?,GREATEST(0, ?),0) "
					+ "ON DUPLICATE KEY UPDATE quantity=GREATEST(0, quantity+?)";
				// quantity clamped to >= 0: an adjustment may be negative, but a balance
				// must never go negative
				try (PreparedQuery pq = new PreparedQuery(con, balanceQuery))
				{
					pq.addInt(m.getStoreId()).addInt(m.getItemId()).addBigDecimal(qty).addBigDecimal(qty).executeUpdate();
				}
				break;
			}
			case "reserve":
			{
				// The quantity-reserved>=? guard makes the update atomic. If a concurrent movement
				// used up the free stock after checkAvailable, no row changes and the reserve is
				// refused here.
				String balanceQuery = "UPDATE inventoru_balance SET reserved=reserved+? WHERE store_id=? AND item_id=? AND quantity-reserved>=?";
				try (PreparedQuery pq = new PreparedQuery(con, balanceQuery))
				{
					int affected = pq.addBigDecimal(qty).addInt(m.getStoreId()).addInt(m.getItemId()).addBigDecimal(qty).executeUpdate();
					// A zero count also covers a store/item pair that has no balance row at all,
					// so a reserve can never create a balance row.
					if (affected == 0)
						throw new IllegalStateException(notEnough(m.getStoreId(), m.getItemId(), qty,
							availableQuantity(m.getStoreId(), m.getItemId())));
				}
				break;
			}
			case "unreserve":
			{
				String balanceQuery = "UPDATE inventoru_balance SET reserved=GREATEST(0, reserved-?) WHERE store_id=? AND item_id=?";
				try (PreparedQuery pq = new PreparedQuery(con, balanceQuery))
				{
					pq.addBigDecimal(qty).addInt(m.getStoreId()).addInt(m.getItemId()).executeUpdate();
				}
				break;
			}
			case "writeoff":
			{
				// quantity decreases; the reserve only for a write-off that refers to a reserve; neither below zero
				String balanceQuery = "UPDATE inventoru_balance SET quantity=GREATEST(0, quantity-?), reserved=GREATEST(0, reserved-?) WHERE store_id=? AND item_id=?";
				try (PreparedQuery pq = new PreparedQuery(con, balanceQuery))
				{
					pq.addBigDecimal(qty).addBigDecimal(m.getRefMovementId() > 0 ? qty : BigDecimal.ZERO).addInt(m.getStoreId()).addInt(m.getItemId()).executeUpdate();
				}
				break;
			}
			case "return":
			{
				// A return and an incoming transfer are added without clamping, so they rely on a
				// non-negative quantity.
				String balanceQuery = "INSERT INTO inventoru_balance(store_id, item_id, quantity, reserved) "
					+ "VALUES (?,?,?,0) "
					+ "ON DUPLICATE KEY UPDATE quantity=quantity+?";
				try (PreparedQuery pq = new PreparedQuery(con, balanceQuery))
				{
					pq.addInt(m.getStoreId()).addInt(m.getItemId()).addBigDecimal(qty).addBigDecimal(qty).executeUpdate();
				}
				break;
			}
			case "transfer":
			{
				// source store: decrease quantity
				String balanceQuery = "UPDATE inventoru_balance SET quantity=quantity-? WHERE store_id=? AND item_id=? AND quantity-reserved>=?";
				try (PreparedQuery pq = new PreparedQuery(con, balanceQuery))
				{
					int affected = pq.addBigDecimal(qty).addInt(m.getStoreId()).addInt(m.getItemId()).addBigDecimal(qty).executeUpdate();
					if (affected == 0)
						throw new IllegalStateException(notEnough(m.getStoreId(), m.getItemId(), qty,
							availableQuantity(m.getStoreId(), m.getItemId())));
				}
				break;
			}
			case "transfer_in":
			{
				// target store: accept the transferred quantity (insert if the position is new there)
				String balanceQuery = "INSERT INTO inventoru_balance(store_id, item_id, quantity, reserved) "
					+ "VALUES (?,?,?,0) "
					+ "ON DUPLICATE KEY UPDATE quantity=quantity+?";
				try (PreparedQuery pq = new PreparedQuery(con, balanceQuery))
				{
					pq.addInt(m.getStoreId()).addInt(m.getItemId()).addBigDecimal(qty).addBigDecimal(qty).executeUpdate();
				}
				break;
			}
			default:
				log.warn("Unknown movement type: {}", m.getType());
		}
	}

	/**
	 * All balance rows on the given stores.
	 */
	public List<Map<String, Object>> getBalanceItems(Collection<Integer> storeIds) throws SQLException
	{
		ArrayList<Map<String, Object>> result = new ArrayList<>();
		if (storeIds.isEmpty())
			return result;
		String inClause = storeIds.stream().map(String::valueOf).collect(Collectors.joining(","));
		String query = "SELECT store_id, item_id, quantity, reserved FROM inventoru_balance WHERE store_id IN (" + inClause + ")";
		try (PreparedQuery pq = new PreparedQuery(con, query))
		{
			ResultSet rs = pq.executeQuery();
			while (rs.next())
			{
				LinkedHashMap<String, Object> row = new LinkedHashMap<>();
				row.put("storeId", rs.getInt("store_id"));
				row.put("itemId", rs.getInt("item_id"));
				row.put("quantity", rs.getBigDecimal("quantity"));
				row.put("reserved", rs.getBigDecimal("reserved"));
				result.add(row);
			}
		}
		return result;
	}

	/**
	 * Returns non-empty inventoru_balance rows for a store, joined with item title.
	 */
	public List<Map<String, Object>> getBalanceList(int storeId) throws SQLException
	{
		ArrayList<Map<String, Object>> result = new ArrayList<>();
		String query = "SELECT i.id AS item_id, i.title AS item_title, i.item_type_id, "
			+ "b.quantity, b.reserved "
			+ "FROM inventoru_balance b "
			+ "LEFT JOIN inventoru_item i ON i.id=b.item_id "
			+ "WHERE b.store_id=? AND (b.quantity > 0 OR b.reserved > 0) "
			+ "ORDER BY i.title";
		try (PreparedQuery pq = new PreparedQuery(con, query))
		{
			ResultSet rs = pq.addInt(storeId).executeQuery();
			while (rs.next())
			{
				LinkedHashMap<String, Object> row = new LinkedHashMap<>();
				row.put("itemId", rs.getInt("item_id"));
				row.put("itemTitle", rs.getString("item_title"));
				row.put("itemTypeId", rs.getInt("item_type_id"));
				row.put("quantity", rs.getBigDecimal("quantity"));
				row.put("reserved", rs.getBigDecimal("reserved"));
				result.add(row);
			}
		}
		return result;
	}

	/** Build Movement from ResultSet (row must have item_title, store_title, process_title, related_store_title aliases). */
	public static Movement fromRs(ResultSet rs) throws SQLException
	{
		Movement m = new Movement();
		m.setId(rs.getLong("id"));
		m.setType(rs.getString("type"));
		m.setItemId(rs.getInt("item_id"));
		m.setItemTitle(rs.getString("item_title"));
		m.setStoreId(rs.getInt("store_id"));
		m.setStoreTitle(rs.getString("store_title"));
		m.setQuantity(rs.getBigDecimal("quantity"));
		m.setProcessId(rs.getInt("process_id"));
		m.setProcessTitle(rs.getString("process_title"));
		m.setUserId(rs.getInt("user_id"));
		m.setDt(rs.getTimestamp("dt"));
		m.setSerialNumber(rs.getString("serial_number"));
		m.setComment(rs.getString("comment"));
		m.setExtRef(rs.getString("ext_ref"));
		long refId = rs.getLong("ref_movement_id");
		// wasNull tells a NULL column from a stored 0, so a missing reference or related store
		// leaves the model's default in place.
		if (!rs.wasNull())
			m.setRefMovementId(refId);
		int relatedStoreId = rs.getInt("related_store_id");
		if (!rs.wasNull())
		{
			m.setRelatedStoreId(relatedStoreId);
			m.setRelatedStoreTitle(rs.getString("related_store_title"));
		}
		return m;
	}
}
