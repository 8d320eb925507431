package org.teldatra.plugin.ai.aixflow.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.teldatra.plugin.ai.aixflow.dao.Tables;
import org.teldatra.util.Log;

/**
 * DAO для работы с таблицей результатов анализа.
 */
public class AixFlowResultDAO {

    private static final Log log = Log.getLog();

    /**
     * Сохраняет запись результата анализа.
     * Создаёт новую запись или обновляет существующую при совпадении ключа.
     *
     * @param con соединение
     * @param result данные результата
     * @throws SQLException в случае ошибки
     */
    public static void saveResult(Connection con, AixFlowResult result) throws SQLException {
        // ON DUPLICATE KEY UPDATE is MySQL syntax; filename, analysis_id and created are not in
        // the update list, so on a key clash they keep their first-stored values.
        String sql = "INSERT INTO " + Tables.TABLE_AIXFLOW_RESULTS +
                " (filename, analysis_id, status, progress, text, duration_sec, api_filename, sentiment_overall, keywords, summary, raw_response, created, updated) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE " +
                " status = VALUES(status), " +
                " progress = VALUES(progress), " +
                " text = VALUES(text), " +
                " duration_sec = VALUES(duration_sec), " +
                " api_filename = VALUES(api_filename), " +
                " sentiment_overall = VALUES(sentiment_overall), " +
                " keywords = VALUES(keywords), " +
                " summary = VALUES(summary), " +
                " raw_response = VALUES(raw_response), " +
                " updated = VALUES(updated)";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, result.getFilename());
            ps.setString(2, result.getAnalysisId());
            ps.setString(3, result.getStatus());
            ps.setInt(4, result.getProgress());
            ps.setString(5, result.getText());
            ps.setString(6, result.getDurationSec());
            ps.setString(7, result.getApiFilename());
            ps.setString(8, result.getSentimentOverall());
            ps.setString(9, result.getKeywords());
            ps.setString(10, result.getSummary());
            ps.setString(11, result.getRawResponse());
            // created falls back to now when unset; on an update this value is ignored because
            // created is not updated.
            ps.setTimestamp(12, result.getCreated() != null ? new Timestamp(result.getCreated().getTime()) : new Timestamp(System.currentTimeMillis()));
            // updated is always the current time, independent of the object's own updated field.
            ps.setTimestamp(13, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        }
    }

    /**
     * Обновляет результат диаризации для записи по analysisId.
     *
     * @param con соединение
     * @param analysisId идентификатор анализа
     * @param diarizationStatus статус диаризации
     * @param diarizationResult результат диаризации (текст)
     * @param diarizationRawResponse сырой ответ API
     * @throws SQLException в случае ошибки
     */
    public static void saveDiarizationResult(Connection con, String analysisId,
                                             String diarizationStatus,
                                             String diarizationResult,
                                             String diarizationRawResponse) throws SQLException {
        // Rows are located only by analysis_id; if no row exists yet the update silently changes
        // nothing.
        String sql = "UPDATE " + Tables.TABLE_AIXFLOW_RESULTS +
                " SET diarization_status = ?, diarization_result = ?, " +
                "diarization_raw_response = ?, updated = ? " +
                "WHERE analysis_id = ?";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, diarizationStatus);
            ps.setString(2, diarizationResult);
            ps.setString(3, diarizationRawResponse);
            ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            ps.setString(5, analysisId);
            // The affected row count is discarded, so callers cannot tell whether any row matched.
            ps.executeUpdate();
        }
    }

    /**
     * Обновляет только статус и прогресс записи.
     *
     * @param con соединение
     * @param analysisId идентификатор анализа
     * @param status статус
     * @param progress прогресс
     * @throws SQLException в случае ошибки
     */
    public static void updateStatus(Connection con, String analysisId, String status, int progress) throws SQLException {
        // Only status, progress and updated change; text and the other result fields keep their
        // current values.
        String sql = "UPDATE " + Tables.TABLE_AIXFLOW_RESULTS +
                " SET status = ?, progress = ?, updated = ? WHERE analysis_id = ?";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, status);
            ps.setInt(2, progress);
            ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            ps.setString(4, analysisId);
            ps.executeUpdate();
        }
    }

    /**
     * Получает запись по analysisId.
     *
     * @param con соединение
     * @param analysisId идентификатор анализа
     * @return запись или null
     * @throws SQLException в случае ошибки
     */
    public static AixFlowResult getByAnalysisId(Connection con, String analysisId) throws SQLException {
        String sql = "SELECT * FROM " + Tables.TABLE_AIXFLOW_RESULTS + " WHERE analysis_id = ?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, analysisId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? map(rs) : null;
            }
        }
    }

    /**
     * Получает записи по имени файла.
     *
     * @param con соединение
     * @param filename имя файла
     * @return список записей
     * @throws SQLException в случае ошибки
     */
    public static List<AixFlowResult> getByFilename(Connection con, String filename) throws SQLException {
        String sql = "SELECT * FROM " + Tables.TABLE_AIXFLOW_RESULTS + " WHERE filename = ? ORDER BY created DESC";
        List<AixFlowResult> list = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, filename);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(map(rs));
                }
            }
        }
        return list;
    }

    /**
     * Получает все записи результатов.
     *
     * @param con соединение
     * @return список всех записей
     * @throws SQLException в случае ошибки
     */
    public static List<AixFlowResult> getAll(Connection con) throws SQLException {
        String sql = "SELECT * FROM " + Tables.TABLE_AIXFLOW_RESULTS + " ORDER BY created DESC";
        List<AixFlowResult> list = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                list.add(map(rs));
            }
        }
        return list;
    }

    /**
     * Получает записи со статусом pending или processing (для поллинга).
     *
     * @param con соединение
     * @return список анализирующих записей
     * @throws SQLException в случае ошибки
     */
    public static List<AixFlowResult> getPendingOrProcessing(Connection con) throws SQLException {
        // Oldest first, so in a long list the earliest-created analyses are polled before newer
        // ones; no limit is applied.
        String sql = "SELECT * FROM " + Tables.TABLE_AIXFLOW_RESULTS +
                " WHERE status IN ('pending','processing') ORDER BY created ASC";
        List<AixFlowResult> list = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                list.add(map(rs));
            }
        }
        return list;
    }

    /**
     * Удаляет записи по имени файла.
     *
     * @param con соединение
     * @param filename имя файла
     * @throws SQLException в случае ошибки
     */
    public static void deleteByFilename(Connection con, String filename) throws SQLException {
        // Removes every row with this filename, including completed results, not only the latest
        // one.
        String sql = "DELETE FROM " + Tables.TABLE_AIXFLOW_RESULTS + " WHERE filename = ?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, filename);
            ps.executeUpdate();
        }
    }

    private static AixFlowResult map(ResultSet rs) throws SQLException {
        AixFlowResult r = new AixFlowResult();
        r.setId(rs.getInt("id"));
        r.setFilename(rs.getString("filename"));
        r.setAnalysisId(rs.getString("analysis_id"));
        r.setStatus(rs.getString("status"));
        r.setProgress(rs.getInt("progress"));
        r.setText(rs.getString("text"));
        r.setDurationSec(rs.getString("duration_sec"));
        r.setApiFilename(rs.getString("api_filename"));
        r.setSentimentOverall(rs.getString("sentiment_overall"));
        r.setKeywords(rs.getString("keywords"));
        r.setSummary(rs.getString("summary"));
        r.setRawResponse(rs.getString("raw_response"));
        // Diarization columns are read here although saveResult never writes them; they are filled
        // only by saveDiarizationResult.
        r.setDiarizationStatus(rs.getString("diarization_status"));
        r.setDiarizationResult(rs.getString("diarization_result"));
        r.setDiarizationRawResponse(rs.getString("diarization_raw_response"));
        r.setCreated(rs.getTimestamp("created"));
        r.setUpdated(rs.getTimestamp("updated"));
        return r;
    }
}
