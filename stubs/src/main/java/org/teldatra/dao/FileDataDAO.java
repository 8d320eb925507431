// Stand-in for the host: file_data rows, their content in the storage folder of the settings
// (relative to the project folder).
package org.teldatra.dao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

import org.teldatra.app.cfg.Setup;
import org.teldatra.model.file.FileData;
import org.teldatra.util.sql.PreparedQuery;

public class FileDataDAO {
    private final Connection con;

    public FileDataDAO(Connection con) {
        this.con = con;
    }

    /** Inserts the row, sets its id, and answers the stream to write the content into. */
    public OutputStream add(FileData fileData) throws SQLException, IOException {
        fileData.setTime(new Date());
        fileData.setSecret(UUID.randomUUID().toString().replace("-", ""));
        try (var pq = new PreparedQuery(con, "INSERT INTO file_data (title, dt, secret) VALUES (?, ?, ?)")) {
            fileData.setId(pq.addString(fileData.getTitle()).addObjects(fileData.getTime()).addString(fileData.getSecret())
                    .executeInsert());
        }
        File file = getFile(fileData);
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }

    public static FileData getFromRs(ResultSet rs, String prefix) throws SQLException {
        FileData result = new FileData();
        result.setId(rs.getInt(prefix + "id"));
        result.setTitle(rs.getString(prefix + "title"));
        result.setTime(rs.getTimestamp(prefix + "dt"));
        result.setSecret(rs.getString(prefix + "secret"));
        return result;
    }

    public void delete(FileData fileData) throws SQLException {
        try (var pq = new PreparedQuery(con, "DELETE FROM file_data WHERE id=?")) {
            pq.addInt(fileData.getId()).executeUpdate();
        }
        getFile(fileData).delete();
    }

    public File getFile(FileData fileData) {
        return Setup.resolve(Setup.getSetup().get("file.storage.dir", "filestorage")).resolve(String.valueOf(fileData.getId())).toFile();
    }
}
