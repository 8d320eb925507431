package org.teldatra.plugin.ai.aixflow.model;

import java.util.Date;

/**
 * Result of one AIxflow analysis of a file (table aixflow_results).
 */
public class AixFlowResult {
    private int id;
    private String filename;
    private String analysisId;
    private String status;
    private int progress;
    private String text;
    private String durationSec;
    private String apiFilename;
    private String sentimentOverall;
    private String keywords;
    private String summary;
    private String rawResponse;
    private String diarizationStatus;
    private String diarizationResult;
    private String diarizationRawResponse;
    private Date created;
    private Date updated;

    public AixFlowResult() {
    }

    public AixFlowResult(String filename, String analysisId, String status) {
        this.filename = filename;
        this.analysisId = analysisId;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getAnalysisId() {
        return analysisId;
    }

    public void setAnalysisId(String analysisId) {
        this.analysisId = analysisId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDurationSec() {
        return durationSec;
    }

    public void setDurationSec(String durationSec) {
        this.durationSec = durationSec;
    }

    public String getApiFilename() {
        return apiFilename;
    }

    public void setApiFilename(String apiFilename) {
        this.apiFilename = apiFilename;
    }

    public String getSentimentOverall() {
        return sentimentOverall;
    }

    public void setSentimentOverall(String sentimentOverall) {
        this.sentimentOverall = sentimentOverall;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    public String getDiarizationStatus() {
        return diarizationStatus;
    }

    public void setDiarizationStatus(String diarizationStatus) {
        this.diarizationStatus = diarizationStatus;
    }

    public String getDiarizationResult() {
        return diarizationResult;
    }

    public void setDiarizationResult(String diarizationResult) {
        this.diarizationResult = diarizationResult;
    }

    public String getDiarizationRawResponse() {
        return diarizationRawResponse;
    }

    public void setDiarizationRawResponse(String diarizationRawResponse) {
        this.diarizationRawResponse = diarizationRawResponse;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
