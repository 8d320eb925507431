package org.teldatra.plugin.ai.aixflow.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.teldatra.dao.FileDataDAO;
import org.teldatra.model.file.FileData;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.dao.CommonDAO;

/**
 * DAO of the mappings of file names to host file_data rows (table aixflow_file_data).
 */
public class AixFlowFileDataDAO extends CommonDAO {

    public AixFlowFileDataDAO(Connection con) {
        super(con);
    }

    public void add(AixFlowFileData afd) throws SQLException {
        try (var pq = new PreparedQuery(con, "INSERT INTO aixflow_file_data (file_data_id, filename) VALUES (?, ?)")) {
            afd.setId(pq.addInt(afd.getFileDataId()).addString(afd.getFilename()).executeInsert());
        }
    }

    public void deleteByFilename(String filename) throws SQLException {
        try (var pq = new PreparedQuery(con, "DELETE FROM aixflow_file_data WHERE filename=?")) {
            pq.addString(filename).executeUpdate();
        }
    }

    public void deleteById(int id) throws SQLException {
        try (var pq = new PreparedQuery(con, "DELETE FROM aixflow_file_data WHERE id=?")) {
            pq.addInt(id).executeUpdate();
        }
    }

    public AixFlowFileData getByFileDataId(int fileDataId) throws SQLException {
        return get("SELECT * FROM aixflow_file_data WHERE file_data_id=?", fileDataId);
    }

    /**
     * The latest mapping of the name, null when there is none.
     */
    public AixFlowFileData getByFilename(String filename) throws SQLException {
        return get("SELECT * FROM aixflow_file_data WHERE filename=? ORDER BY id DESC LIMIT 1", filename);
    }

    /**
     * The host file_data row, null when it is missing.
     */
    public FileData getFileData(int fileDataId) throws SQLException {
        try (var pq = new PreparedQuery(con, "SELECT id, title, dt, secret FROM file_data WHERE id=?")) {
            ResultSet rs = pq.addInt(fileDataId).executeQuery();
            return rs.next() ? FileDataDAO.getFromRs(rs, "") : null;
        }
    }

    private AixFlowFileData get(String sql, Object key) throws SQLException {
        try (var pq = new PreparedQuery(con, sql)) {
            ResultSet rs = pq.addObjects(key).executeQuery();
            if (!rs.next()) {
                return null;
            }
            AixFlowFileData result = new AixFlowFileData();
            result.setId(rs.getInt("id"));
            result.setFileDataId(rs.getInt("file_data_id"));
            result.setFilename(rs.getString("filename"));
            return result;
        }
    }
}
