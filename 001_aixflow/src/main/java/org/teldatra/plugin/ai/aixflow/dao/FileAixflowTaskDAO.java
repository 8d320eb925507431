package org.teldatra.plugin.ai.aixflow.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.teldatra.plugin.ai.aixflow.model.FileAixflowTask;
import org.teldatra.util.Log;
import org.teldatra.util.TimeConvert;

import ru.bgcrm.dao.CommonDAO;

/**
 * DAO для задач транскрибирования файлов через AIxflow.
 * 
 * Таблица file_aixflow_tasks хранит информацию о всех задачах
 * транскрибирования для файлов системы.
 */
public class FileAixflowTaskDAO extends CommonDAO {
    
    private static final Log log = Log.getLog();

    public FileAixflowTaskDAO(Connection con) {
        super(con);
    }

    /**
     * Создаёт новую задачу транскрибирования.
     * 
     * @param task объект задачи
     * @return созданный объект с заполненным ID
     * @throws SQLException в случае ошибки SQL
     */
    public FileAixflowTask create(FileAixflowTask task) throws SQLException {
        // Tables constants carry spaces on both sides, so plain concatenation with "INSERT INTO"
        // and the column list still yields valid SQL.
        final String sql = "INSERT INTO " + Tables.TABLE_FILE_AIXFLOW_TASKS
                + " (file_id, task_id, analysis_id, status, retry_count, create_dt, update_dt) VALUES (?, ?, ?, ?, ?, ?, ?)";
        // RETURN_GENERATED_KEYS must be requested here, otherwise lastInsertId has no generated
        // key to read back.
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, task.getFileId());
            ps.setString(2, task.getTaskId());
            ps.setString(3, task.getAnalysisId());
            ps.setString(4, task.getStatus());
            ps.setInt(5, task.getRetryCount());
            // Both timestamps come from the task object, so the caller must set createDt and
            // updateDt before calling; this method does not fill them itself.
            ps.setTimestamp(6, TimeConvert.toTimestamp(task.getCreateDt()));
            ps.setTimestamp(7, TimeConvert.toTimestamp(task.getUpdateDt()));
            ps.executeUpdate();
            // The same object passed in is mutated and returned; callers holding the reference see
            // the new id without using the return value.
            task.setId(lastInsertId(ps));
        }
        return task;
    }

    /**
     * Получает задачу по ID.
     * 
     * @param id ID задачи
     * @return объект задачи или null
     * @throws SQLException в случае ошибки SQL
     */
    public FileAixflowTask getById(int id) throws SQLException {
        final String sql = "SELECT * FROM " + Tables.TABLE_FILE_AIXFLOW_TASKS + " WHERE id = ?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is mapped; if several rows share the id, the rest
                // are ignored.
                return rs.next() ? map(rs) : null;
            }
        }
    }

    /**
     * Получает задачу по taskId от API.
     * 
     * @param taskId ID задачи от API
     * @return объект задачи или null
     * @throws SQLException в случае ошибки SQL
     */
    public FileAixflowTask getByTaskId(String taskId) throws SQLException {
        final String sql = "SELECT * FROM " + Tables.TABLE_FILE_AIXFLOW_TASKS + " WHERE task_id = ?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, taskId);
            try (ResultSet rs = ps.executeQuery()) {
                // task_id is not required unique by this code; with duplicates, whichever row the
                // database returns first wins.
                return rs.next() ? map(rs) : null;
            }
        }
    }

    /**
     * Получает задачу по analysisId от API.
     * 
     * @param analysisId ID анализа от API
     * @return объект задачи или null
     * @throws SQLException в случае ошибки SQL
     */
    public FileAixflowTask getByAnalysisId(String analysisId) throws SQLException {
        final String sql = "SELECT * FROM " + Tables.TABLE_FILE_AIXFLOW_TASKS + " WHERE analysis_id = ?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, analysisId);
            try (ResultSet rs = ps.executeQuery()) {
                // Same rule as getByTaskId: with several rows per analysisId only the first
                // returned row is used, and a missing row yields null.
                return rs.next() ? map(rs) : null;
            }
        }
    }

    /**
     * Получает все задачи конкретного файла.
     * 
     * @param fileId ID файла
     * @return список задач
     * @throws SQLException в случае ошибки SQL
     */
    public List<FileAixflowTask> getByFileId(int fileId) throws SQLException {
        // Newest first, so index 0 of the returned list is the most recent task for the file; an
        // unknown file gives an empty list, not null.
        final String sql = "SELECT * FROM " + Tables.TABLE_FILE_AIXFLOW_TASKS
                + " WHERE file_id = ? ORDER BY create_dt DESC";
        List<FileAixflowTask> list = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, fileId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(map(rs));
                }
            }
        }
        return list;
    }

    /**
     * Получает все pending или processing задачи.
     * 
     * @param limit лимит записей (0 = все)
     * @return список задач в статусе pending или processing
     * @throws SQLException в случае ошибки SQL
     */
    public List<FileAixflowTask> getPendingOrProcessing(int limit) throws SQLException {
        // limit is an int concatenated directly, so it cannot carry SQL text; zero or negative
        // drops the LIMIT clause and returns every row, oldest first.
        final String sql = "SELECT * FROM " + Tables.TABLE_FILE_AIXFLOW_TASKS
                + " WHERE status IN ('pending','processing') ORDER BY create_dt ASC"
                + (limit > 0 ? " LIMIT " + limit : "");
        List<FileAixflowTask> list = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                list.add(map(rs));
            }
        }
        return list;
    }

    /**
     * Обновляет статус задачи транскрибирования.
     * 
     * @param taskId ID задачи от API
     * @param status статус (pending, processing, completed, failed)
     * @param result результат транскрипции (может быть null)
     * @param errorMessage сообщение об ошибке (может быть null)
     * @return true если обновление успешно
     * @throws SQLException в случае ошибки SQL
     */
    public boolean updateStatus(String taskId, String status, String result, String errorMessage) 
            throws SQLException {
        // result and error_message are always overwritten, so passing null clears a previously
        // stored value rather than keeping it.
        final String sql = "UPDATE " + Tables.TABLE_FILE_AIXFLOW_TASKS
                + " SET status = ?, update_dt = ?, result = ?, error_message = ? WHERE task_id = ?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, status);
            ps.setTimestamp(2, TimeConvert.toTimestamp(new Date()));
            ps.setString(3, result);
            ps.setString(4, errorMessage);
            ps.setString(5, taskId);
            // false means no row had this task_id; updateDt is set to the current time on every
            // successful call.
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Обновляет analysisId для задачи.
     * 
     * @param taskId ID задачи от API
     * @param analysisId ID анализа от API
     * @return true если обновление успешно
     * @throws SQLException в случае ошибки SQL
     */
    public boolean updateAnalysisId(String taskId, String analysisId) throws SQLException {
        final String sql = "UPDATE " + Tables.TABLE_FILE_AIXFLOW_TASKS
                + " SET analysis_id = ?, update_dt = ? WHERE task_id = ?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, analysisId);
            ps.setTimestamp(2, TimeConvert.toTimestamp(new Date()));
            ps.setString(3, taskId);
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Увеличивает счётчик повторных попыток.
     * 
     * @param taskId ID задачи
     * @return true если обновление успешно
     * @throws SQLException в случае ошибки SQL
     */
    public boolean incrementRetryCount(String taskId) throws SQLException {
        // The increment happens in SQL, so concurrent calls each add one without a
        // read-modify-write race in Java.
        final String sql = "UPDATE " + Tables.TABLE_FILE_AIXFLOW_TASKS
                + " SET retry_count = retry_count + 1, update_dt = ? WHERE task_id = ?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setTimestamp(1, TimeConvert.toTimestamp(new Date()));
            ps.setString(2, taskId);
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Удаляет задачу.
     * 
     * @param id ID задачи
     * @return true если удаление успешно
     * @throws SQLException в случае ошибки SQL
     */
    public boolean delete(int id) throws SQLException {
        final String sql = "DELETE FROM " + Tables.TABLE_FILE_AIXFLOW_TASKS + " WHERE id = ?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, id);
            // Returns false when the id was already absent, so a repeated delete is harmless.
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Преобразует ResultSet в FileAixflowTask.
     */
    private FileAixflowTask map(ResultSet rs) throws SQLException {
        FileAixflowTask t = new FileAixflowTask();
        t.setId(rs.getInt("id"));
        t.setFileId(rs.getInt("file_id"));
        t.setTaskId(rs.getString("task_id"));
        t.setAnalysisId(rs.getString("analysis_id"));
        t.setStatus(rs.getString("status"));
        t.setRetryCount(rs.getInt("retry_count"));
        // getTimestamp returns null for a NULL column, so createDt and updateDt may be null on
        // mapped tasks.
        t.setCreateDt(rs.getTimestamp("create_dt"));
        t.setUpdateDt(rs.getTimestamp("update_dt"));
        t.setResult(rs.getString("result"));
        t.setErrorMessage(rs.getString("error_message"));
        return t;
    }
}
