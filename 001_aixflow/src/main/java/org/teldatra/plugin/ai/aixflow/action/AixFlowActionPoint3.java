/*
 * Serves the user page endpoints that store audio files, send them to the external analysis
 * service and read back stored results. Uploads go into general file storage through FileDataDAO,
 * and a row in aixflow_file_data ties each stored file to its filename. That filename is also the
 * key by which AixFlowResultDAO rows are found, deleted and cleaned up. Submission resolves a
 * mapped file with resolveFileData, reads its bytes, uploads them through AixFlowService and saves
 * the returned analysis id and status. Apart from unspecified, which renders the JSP, and the
 * download handler, every handler replies with JSON that carries a success flag and usually a
 * message.
 */
package org.teldatra.plugin.ai.aixflow.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.struts.action.ActionForward;
import org.apache.struts.upload.FormFile;
import org.teldatra.action.base.BaseAction;
import org.teldatra.app.cfg.Setup;
import org.teldatra.app.servlet.file.Files;
import org.teldatra.app.servlet.file.Options;
import org.teldatra.app.servlet.file.Order;
import org.teldatra.dao.FileDataDAO;
import org.teldatra.model.file.FileData;
import org.teldatra.plugin.ai.aixflow.Config;
import org.teldatra.plugin.ai.aixflow.model.AixFlowFileData;
import org.teldatra.plugin.ai.aixflow.model.AixFlowFileDataDAO;
import org.teldatra.plugin.ai.aixflow.model.AixFlowResult;
import org.teldatra.plugin.ai.aixflow.model.AixFlowResultDAO;
import org.teldatra.plugin.ai.aixflow.model.AixFlowService;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;
import ru.bgcrm.util.sql.ConnectionSet;

@ActionServlet.Action( path = "/user/plugin/aixflow/point3", pathId = true)
public class AixFlowActionPoint3 extends BaseAction
{
    private static final String PATH_JSP = "/WEB-INF/jspf/user/plugin/aixflow";

    /**
     * File helper bound to this action, with parameter name "fileAixflow", storage folder
     * "filestorage/aixflow", newest-first ordering and deletion and download turned on.
     * downloadFileAixflow delegates to it.
     */
    public static final Files FILE_AIXFLOW = new Files(
            AixFlowActionPoint3.class,
            "fileAixflow",
            "filestorage/aixflow",
            new Options()
                    .withOrder(Order.LAST_MODIFIED_DESC)
                    .withDeletionEnabled()
                    .withDownloadEnabled(),
             "*");

    @Override
    public ActionForward unspecified(DynActionForm form, ConnectionSet conSet) throws Exception
    {
        return html(conSet, form, PATH_JSP + "/point3.jsp");
    }

    /**
     * Stores the uploaded form file as a new file_data record, then records a mapping from that
     * record's id to the original filename. On success it returns the new fileId. Any exception
     * from storage or mapping turns into success=false carrying the exception message.
     */
    public ActionForward uploadFile(DynActionForm form, ConnectionSet conSet) throws Exception
    {
        FormFile formFile = form.getFile();

        if (formFile == null)
        {
            form.setResponseData("success", false);
            form.setResponseData("message", "No file uploaded");
            return json(conSet, form);
        }

        try
        {
            // save file to storage via FileDataDAO
            FileData fileData = new FileData();
            fileData.setTitle(formFile.getFileName());

            FileDataDAO fileDataDAO = new FileDataDAO(conSet.getConnection());
            // add returns OutputStream to write content into
            try (OutputStream fos = fileDataDAO.add(fileData); InputStream in = formFile.getInputStream())
            {
                // The try block closes both streams even when the copy throws.
                IOUtils.copy(in, fos);
            }

            // save mapping in aixflow_file_data table
            AixFlowFileDataDAO mapDao = new AixFlowFileDataDAO(conSet.getConnection());
            // remove any existing mapping by filename (to avoid duplicates)
            try
            {
                // An exception from this removal is swallowed, so the upload still goes on to
                // write its new mapping.
                mapDao.deleteByFilename(formFile.getFileName());
            }
            catch (Exception ignored)
            {
                // ignore
            }

            // The mapping keeps the upload's original name, and that name later links analysis
            // results back to this file.
            AixFlowFileData afd = new AixFlowFileData();
            afd.setFileDataId(fileData.getId());
            afd.setFilename(formFile.getFileName());
            mapDao.add(afd);

            form.setResponseData("success", true);
            form.setResponseData("message", "File uploaded successfully: " + formFile.getFileName());
            form.setResponseData("fileId", fileData.getId());
        }
        catch (Exception e)
        {
            log.error("Error uploading file", e);
            form.setResponseData("success", false);
            form.setResponseData("message", "Error uploading file: " + e.getMessage());
        }

        return json(conSet, form);
    }

    public ActionForward downloadFileAixflow(DynActionForm form, ConnectionSet conSet) throws Exception
    {
        return FILE_AIXFLOW.download(form);
    }

    /**
     * Deletes a stored file and its mapping, chosen either by fileId or by name. A positive fileId
     * takes precedence. For example, fileId=0 with name="a.wav" uses the name branch, and fileId=5
     * ignores the name except as a fallback.
     */
    public ActionForward deleteFileAixflow(DynActionForm form, ConnectionSet conSet) throws Exception
    {
        String filename = form.getParam("name");
        int fileId = form.getParamInt("fileId", 0);

        boolean success = false;
        String message;

        try
        {
            AixFlowFileDataDAO mapDao = new AixFlowFileDataDAO(conSet.getConnection());

            if (fileId > 0)
            {
                // only files mapped in aixflow_file_data are handled here
                AixFlowFileData afd = mapDao.getByFileDataId(fileId);

                if (afd == null)
                {
                    form.setResponseData("success", false);
                    form.setResponseData("message", "file_data not found for id: " + fileId);
                    return json(conSet, form);
                }

                // delete by file_data id
                String sql = "SELECT id, title, dt, secret FROM file_data WHERE id=?";

                FileData fd;

                // Loads the file_data row directly to build the FileData that delete needs. A
                // missing row returns before anything is deleted.
                try (PreparedStatement ps = conSet.getConnection().prepareStatement(sql))
                {
                    ps.setInt(1, fileId);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        if (!rs.next())
                        {
                            form.setResponseData("success", false);
                            form.setResponseData("message", "file_data not found for id: " + fileId);
                            return json(conSet, form);
                        }

                        // The empty prefix matches the unprefixed column names selected by the
                        // query.
                        fd = FileDataDAO.getFromRs(rs, "");
                    }
                }

                new FileDataDAO(conSet.getConnection()).delete(fd);

                // remove mapping
                String fname = afd.getFilename();
                // The name stored in the mapping is used first. The request's name is used only
                // when the stored one is blank.
                if (Utils.isBlankString(fname))
                    fname = filename;

                mapDao.deleteById(afd.getId());

                // delete aixflow results associated with filename (if any)
                if (Utils.notBlankString(fname))
                {
                    // A failure while deleting results is swallowed, so the reply still reports
                    // success once the file and mapping are gone.
                    try
                    {
                        AixFlowResultDAO.deleteByFilename(conSet.getConnection(), fname);
                    }
                    catch (Exception ignored)
                    {
                        // ignore
                    }
                }

                success = true;
                message = "File deleted by id: " + fileId;
            }
            else if (Utils.notBlankString(filename))
            {
                // find mapping by filename and delete file and mapping
                AixFlowFileData afd = mapDao.getByFilename(filename);

                if (afd != null)
                {
                    FileData fileData = mapDao.getFileData(afd.getFileDataId());

                    // When the mapping points at no file_data record, only the mapping is removed.
                    if (fileData != null)
                        new FileDataDAO(conSet.getConnection()).delete(fileData);

                    mapDao.deleteById(afd.getId());
                    success = true;
                    message = "File deleted: " + filename;
                }
                else
                {
                    // success stays false here, yet the results for this name are still deleted
                    // just below.
                    message = "Mapping not found for file: " + filename;
                }

                // delete aixflow results associated with filename
                try
                {
                    // Runs whether or not a mapping was found, so results for the name are removed
                    // in both cases.
                    AixFlowResultDAO.deleteByFilename(conSet.getConnection(), filename);
                }
                catch (Exception ignored)
                {
                    // ignore
                }
            }
            else
            {
                message = "Neither fileId nor filename provided";
            }
        }
        catch (Exception e)
        {
            // An exception leaves success false, because each branch sets it only after its
            // deletions finish.
            log.error("Error deleting file", e);
            message = "Error deleting file: " + e.getMessage();
        }

        form.setResponseData("success", success);
        form.setResponseData("message", message);

        return json(conSet, form);
    }

    /**
     * Submits one mapped file for analysis and records the returned analysis id and status as a
     * result row. Before any lookup it requires a filename or a positive fileId, and a configured
     * non-blank API key.
     */
    public ActionForward sendFileForAnalysis(DynActionForm form, ConnectionSet conSet) throws Exception
    {
        String filename = form.getParam("filename");
        int fileId = form.getParamInt("fileId", 0);

        if (Utils.isBlankString(filename) && fileId <= 0)
        {
            form.setResponseData("success", false);
            form.setResponseData("message", "filename or fileId is required");
            return json(conSet, form);
        }

        Config config = Setup.getSetup().getConfig(Config.class);

        if (config == null || Utils.isBlankString(config.getApiKey()))
        {
            form.setResponseData("success", false);
            form.setResponseData("message", "AIxflow API key is not configured");
            return json(conSet, form);
        }

        try
        {
            // resolveFileData gives fileId precedence over filename and returns null for files
            // that have no mapping.
            FileData fd = resolveFileData(conSet, fileId, filename);

            if (fd == null)
            {
                form.setResponseData("success", false);
                form.setResponseData("message", "File not found in storage");
                return json(conSet, form);
            }

            File physicalFile = new FileDataDAO(conSet.getConnection()).getFile(fd);

            if (physicalFile == null || !physicalFile.exists())
            {
                form.setResponseData("success", false);
                form.setResponseData("message", "Physical file not found on disk");
                return json(conSet, form);
            }

            byte[] bytes;

            try (FileInputStream fis = new FileInputStream(physicalFile))
            {
                // The whole file is read into memory before upload, so memory use grows with the
                // size of the file.
                bytes = IOUtils.toByteArray(fis);
            }

            // The request's filename wins; otherwise the stored title is used. For example,
            // fileId=7 with no filename uses the title of record 7. For files stored by uploadFile
            // the title and the mapping name are the same, so the result stays linked for cleanup
            // and deletion.
            String effectiveFilename = Utils.notBlankString(filename) ? filename : fd.getTitle();

            AixFlowService service = new AixFlowService(config);
            AixFlowService.UploadResponse upload = service.uploadAnalysis(effectiveFilename, bytes);

            // The saved row holds only the name, id and status. Fields such as text are filled by
            // later saves.
            AixFlowResult result = new AixFlowResult(effectiveFilename, upload.analysisId, upload.status);
            AixFlowResultDAO.saveResult(conSet.getConnection(), result);

            form.setResponseData("success", true);
            form.setResponseData("message", "File submitted for analysis");
            form.setResponseData("analysisId", upload.analysisId);
            form.setResponseData("status", upload.status);

            log.info("AIxflow: submitted {} → analysisId={}", effectiveFilename, upload.analysisId);
        }
        catch (Exception e)
        {
            log.error("Error submitting file for analysis", e);
            form.setResponseData("success", false);
            form.setResponseData("message", "Error: " + e.getMessage());
        }

        return json(conSet, form);
    }

    /**
     * Reports only what is stored locally for the analysis id. It makes no call to the service, so
     * the status is whatever was last saved.
     */
    public ActionForward checkAnalysisStatus(DynActionForm form, ConnectionSet conSet) throws Exception
    {
        String analysisId = form.getParam("analysisId");

        if (Utils.isBlankString(analysisId))
        {
            form.setResponseData("success", false);
            form.setResponseData("message", "analysisId is required");
            return json(conSet, form);
        }

        try
        {
            AixFlowResult result = AixFlowResultDAO.getByAnalysisId(conSet.getConnection(), analysisId);

            // An unknown id gives success=false rather than an empty result.
            if (result == null)
            {
                form.setResponseData("success", false);
                form.setResponseData("message", "Analysis not found: " + analysisId);
                return json(conSet, form);
            }

            form.setResponseData("success", true);
            form.setResponseData("analysisId", result.getAnalysisId());
            form.setResponseData("status", result.getStatus());
            form.setResponseData("progress", result.getProgress());
            form.setResponseData("text", result.getText());
            form.setResponseData("durationSec", result.getDurationSec());
            form.setResponseData("sentimentOverall", result.getSentimentOverall());
            form.setResponseData("keywords", result.getKeywords());
            form.setResponseData("summary", result.getSummary());
            form.setResponseData("filename", result.getFilename());
        }
        catch (Exception e)
        {
            log.error("Error checking analysis status", e);
            form.setResponseData("success", false);
            form.setResponseData("message", "Error: " + e.getMessage());
        }

        return json(conSet, form);
    }

    /**
     * Returns the same settings summary as the admin page. Any exception, including one from a
     * missing config, becomes success=false with a configuration error message.
     */
    public ActionForward getAixflowConfig(DynActionForm form, ConnectionSet conSet) throws Exception
    {
        try
        {
            Config config = Setup.getSetup().getConfig(Config.class);

            form.setResponseData("success", true);
            form.setResponseData("apiUrl", config.getApiUrl());
            form.setResponseData("apiKeyConfigured", !Utils.isBlankString(config.getApiKey()));
        }
        catch (Exception e)
        {
            log.error("Failed to get AIxflow config", e);
            form.setResponseData("success", false);
            form.setResponseData("message", "Configuration error: " + e.getMessage());
        }

        return json(conSet, form);
    }

    /**
     * Returns every stored result row unfiltered.
     */
    public ActionForward getAixFlowResults(DynActionForm form, ConnectionSet conSet) throws Exception
    {
        try
        {
            form.setResponseData("success", true);
            form.setResponseData("results", AixFlowResultDAO.getAll(conSet.getConnection()));
        }
        catch (Exception e)
        {
            log.error("Failed to get AIxflow results", e);
            form.setResponseData("success", false);
            form.setResponseData("message", "Error: " + e.getMessage());
        }
        
        return json(conSet, form);
    }

    /**
     * Lists mapped files joined with their file_data records, newest first, with one entry per
     * filename and the size of each file on disk.
     */
    public ActionForward getAixflowFiles(DynActionForm form, ConnectionSet conSet) throws Exception
    {
        try
        {
            Connection con = conSet.getConnection();

            ArrayList<Map<String, Object>> list = new ArrayList<>();
            String sql = "SELECT afd.id AS map_id, afd.filename, fd.id, fd.title, fd.dt, fd.secret FROM aixflow_file_data afd JOIN file_data fd ON afd.file_data_id=fd.id ORDER BY fd.dt DESC";

            try (PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery())
            {
                // Because rows arrive newest first, the first row seen for a name is its latest
                // file. For example, an older and a newer mapping for "a.wav" list only the newer
                // one.
                HashSet<String> seen = new HashSet<>();

                while (rs.next())
                {
                    String fname = rs.getString("filename");
                    if (seen.contains(fname))
                        continue;

                    seen.add(fname);

                    HashMap<String, Object> row = new HashMap<>();
                    // mapId is the id of the mapping row, kept apart from fileId, which is the id
                    // of the file_data record.
                    row.put("mapId", rs.getInt("map_id"));

                    FileData fd = FileDataDAO.getFromRs(rs, "");
                    row.put("fileId", fd.getId());
                    row.put("title", fd.getTitle());
                    row.put("dt", fd.getTime());
                    row.put("filename", fname);
                    row.put("secret", fd.getSecret());

                    // try to retrieve file size by resolving physical file via FileDataDAO
                    try
                    {
                        File f = new FileDataDAO(con).getFile(fd);
                        row.put("size", f != null && f.exists() ? f.length() : 0L);
                    }
                    catch (Exception ex)
                    {
                        row.put("size", 0L);
                    }

                    list.add(row);
                }
            }

            form.setResponseData("success", true);
            form.setResponseData("files", list);
        }
        catch (Exception e)
        {
            log.error("Failed to list AIxflow files", e);
            form.setResponseData("success", false);
            // On failure the reply carries the raw exception message without a prefix.
            form.setResponseData("message", e.getMessage());
        }

        return json(conSet, form);
    }

    /**
     * Builds a result from the request parameters and saves it through saveResult. No value is
     * checked first, so blank or absent parameters are passed on as they are.
     */
    public ActionForward saveAixFlowResult(DynActionForm form, ConnectionSet conSet) throws Exception
    {
        String filename = form.getParam("filename");
        String analysisId = form.getParam("analysisId");
        String status = form.getParam("status");
        String text = form.getParam("text");
        
        try
        {
            AixFlowResult result = new AixFlowResult(filename, analysisId, status);
            result.setText(text);
            
            AixFlowResultDAO.saveResult(conSet.getConnection(), result);
            
            form.setResponseData("success", true);
            form.setResponseData("message", "Result saved successfully");
        }
        catch (Exception e)
        {
            log.error("Failed to save AIxflow result", e);
            form.setResponseData("success", false);
            form.setResponseData("message", "Error saving result: " + e.getMessage());
        }
        
        return json(conSet, form);
    }

    /**
     * Deletes results whose filename has no row in aixflow_file_data. The mapping names are
     * collected first, then the full result list is checked against them.
     */
    public ActionForward cleanupAixFlowResults(DynActionForm form, ConnectionSet conSet) throws Exception
    {
        try
        {
            // Get all filenames from aixflow_file_data
            HashSet<String> existingFilenames = new HashSet<>();
            try (PreparedStatement ps = conSet.getConnection().prepareStatement("SELECT filename FROM aixflow_file_data");
                 ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    existingFilenames.add(rs.getString(1));
                }
            }

            // Delete results for files that don't exist
            int deletedCount = 0;
            // The result list is fetched once up front. Each orphaned row in it adds one to the
            // count, and its results are deleted by filename.
            for (AixFlowResult result : AixFlowResultDAO.getAll(conSet.getConnection()))
            {
                if (!existingFilenames.contains(result.getFilename()))
                {
                    AixFlowResultDAO.deleteByFilename(conSet.getConnection(), result.getFilename());
                    deletedCount++;
                }
            }

            form.setResponseData("success", true);
            form.setResponseData("message", "Cleanup completed. Deleted " + deletedCount + " orphaned results.");
            form.setResponseData("deletedCount", deletedCount);
        }
        catch (Exception e)
        {
            log.error("Failed to cleanup results", e);
            form.setResponseData("success", false);
            form.setResponseData("message", "Error during cleanup: " + e.getMessage());
        }
        
        return json(conSet, form);
    }

    public ActionForward sendTextForDiarization(DynActionForm form, ConnectionSet conSet) throws Exception
    {
        form.setResponseData("success", false);
        form.setResponseData("status", "not_implemented");
        form.setResponseData("message", "Speaker diarization is not yet available");
        return json(conSet, form);
    }

    /**
     * Stores diarization data for an existing analysis id. Only analysisId is required; the
     * status, result and raw response are passed through unchecked and may be null.
     */
    public ActionForward saveDiarizationResult(DynActionForm form, ConnectionSet conSet) throws Exception
    {
        String analysisId = form.getParam("analysisId");
        String diarizationStatus = form.getParam("diarizationStatus");
        String diarizationResult = form.getParam("diarizationResult");
        String rawResponse = form.getParam("rawResponse");

        if (Utils.isBlankString(analysisId))
        {
            form.setResponseData("success", false);
            form.setResponseData("message", "analysisId is required");
            return json(conSet, form);
        }

        try
        {
            AixFlowResultDAO.saveDiarizationResult(conSet.getConnection(), analysisId,
                    diarizationStatus, diarizationResult, rawResponse);

            form.setResponseData("success", true);
        }
        catch (Exception e)
        {
            log.error("Failed to save diarization result", e);
            form.setResponseData("success", false);
            form.setResponseData("message", "Error: " + e.getMessage());
        }

        return json(conSet, form);
    }

    /**
     * Returns the FileData for a mapped file, or null. With fileId > 0 the mapping is checked by
     * file id and then the file_data row is read. Otherwise the mapping is found by filename and
     * its record is loaded. For example, fileId=0 with filename="b.wav" and no mapping gives null,
     * which the caller reports as "File not found in storage".
     */
    private FileData resolveFileData(ConnectionSet conSet, int fileId, String filename) throws Exception
    {
        if (fileId > 0)
        {
            if (new AixFlowFileDataDAO(conSet.getConnection()).getByFileDataId(fileId) == null)
                return null;

            String sql = "SELECT id, title, dt, secret FROM file_data WHERE id=?";

            try (PreparedStatement ps = conSet.getConnection().prepareStatement(sql))
            {
                ps.setInt(1, fileId);
                try (ResultSet rs = ps.executeQuery())
                {
                    // A mapping whose file_data row is gone also yields null.
                    return rs.next() ? FileDataDAO.getFromRs(rs, "") : null;
                }
            }
        }
        else
        {
            AixFlowFileDataDAO mapDao = new AixFlowFileDataDAO(conSet.getConnection());
            AixFlowFileData afd = mapDao.getByFilename(filename);

            if (afd == null)
                return null;

            return mapDao.getFileData(afd.getFileDataId());
        }
    }
}
