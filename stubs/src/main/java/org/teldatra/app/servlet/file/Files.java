// Stand-in for the host: a file area of an action; downloads a stored file_data row by id and secret.
package org.teldatra.app.servlet.file;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.teldatra.dao.FileDataDAO;
import org.teldatra.model.file.FileData;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.sql.ConnectionSet;

public class Files {
    private final String id;
    private final Options options;

    public Files(Class<?> actionClass, String id, String storageDir, Options options, String fileMask) {
        this.id = id;
        this.options = options;
    }

    /** Writes the file named by the parameters id and secret into the response. */
    public ActionForward download(DynActionForm form) throws Exception {
        HttpServletResponse response = form.getHttpResponse();
        FileData fileData = null;
        try (ConnectionSet conSet = new ConnectionSet();
                var pq = new PreparedQuery(conSet.getConnection(), "SELECT * FROM file_data WHERE id=? AND secret=?")) {
            ResultSet rs = pq.addInt(form.getParamInt("id", 0)).addString(form.getParam("secret", "")).executeQuery();
            if (rs.next()) {
                fileData = FileDataDAO.getFromRs(rs, "");
            }
        }
        File file = fileData != null ? new FileDataDAO(null).getFile(fileData) : null;
        if (!options.isDownloadEnabled() || file == null || !file.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, id + ": file not found");
            return null;
        }
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                + java.net.URLEncoder.encode(fileData.getTitle(), StandardCharsets.UTF_8).replace("+", "%20"));
        response.setContentLengthLong(file.length());
        try (OutputStream out = response.getOutputStream()) {
            java.nio.file.Files.copy(file.toPath(), out);
        }
        return null;
    }
}
