/*
 * Maps the inventoru_manufacturer table to Manufacturer objects through fromRs, with each method
 * running one PreparedQuery on the inherited connection; update inserts or updates depending on
 * the id and writes the generated id back on insert.
 */
package org.teldatra.plugin.inventoru.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.teldatra.plugin.inventoru.model.Manufacturer;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;
import ru.bgcrm.util.Utils;

/**
 * DAO for inventoru_manufacturer table (CRUD only, no props).
 */
public class ManufacturerDAO extends CommonDAO {

	public ManufacturerDAO(Connection con) {
		super(con);
	}

	public List<Manufacturer> getList() throws SQLException {
		var result = new ArrayList<Manufacturer>();
		var query = "SELECT * FROM inventoru_manufacturer ORDER BY title";
		try (var pq = new PreparedQuery(con, query)) {
			var rs = pq.executeQuery();
			while (rs.next()) result.add(fromRs(rs));
		}
		return result;
	}

	public Manufacturer get(int id) throws SQLException {
		var query = "SELECT * FROM inventoru_manufacturer WHERE id=?";
		try (var pq = new PreparedQuery(con, query)) {
			var rs = pq.addInt(id).executeQuery();
			// A missing id yields null rather than an exception, so callers must check the result.
			if (!rs.next()) return null;
			return fromRs(rs);
		}
	}

	public void update(Manufacturer m) throws SQLException {
		// An id above zero selects UPDATE, and zero or a negative id selects INSERT; both bind
		// title, slug, country and type id in that order, and UPDATE then appends the id for its
		// WHERE clause.
		var query = m.getId() > 0
			? "UPDATE inventoru_manufacturer SET title=?, slug=?, country=?, manufacturer_type_id=? WHERE id=?"
			: "INSERT INTO inventoru_manufacturer(title, slug, country, manufacturer_type_id) VALUES (?,?,?,?)";
		// Blank slugs become null and others are trimmed, so ' acme ' is written as 'acme'.
		var slug = Utils.isBlankString(m.getSlug()) ? null : m.getSlug().trim();
		try (var pq = new PreparedQuery(con, query)) {
			pq.addString(m.getTitle()).addObjects(slug).addString(m.getCountry()).addInt(m.getManufacturerTypeId());
			if (m.getId() > 0) {
				pq.addInt(m.getId());
				pq.executeUpdate();
			} else {
				// The value returned by executeInsert becomes the object's id, so after saving a
				// new manufacturer the caller holds its key.
				m.setId(pq.executeInsert());
			}
		}
	}

	public void delete(int id) throws SQLException {
		var query = "DELETE FROM inventoru_manufacturer WHERE id=?";
		try (var pq = new PreparedQuery(con, query)) {
			pq.addInt(id).executeUpdate();
		}
	}

	public static Manufacturer fromRs(ResultSet rs) throws SQLException {
		var m = new Manufacturer();
		m.setId(rs.getInt("id"));
		m.setTitle(rs.getString("title"));
		m.setSlug(Utils.maskNull(rs.getString("slug")));
		m.setCountry(rs.getString("country"));
		m.setManufacturerTypeId(rs.getInt("manufacturer_type_id"));
		return m;
	}
}
