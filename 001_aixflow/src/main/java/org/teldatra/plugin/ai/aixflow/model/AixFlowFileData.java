package org.teldatra.plugin.ai.aixflow.model;

/**
 * Mapping of an uploaded file name to its host file_data row (table aixflow_file_data).
 */
public class AixFlowFileData {
    private int id;
    private int fileDataId;
    private String filename;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFileDataId() {
        return fileDataId;
    }

    public void setFileDataId(int fileDataId) {
        this.fileDataId = fileDataId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
