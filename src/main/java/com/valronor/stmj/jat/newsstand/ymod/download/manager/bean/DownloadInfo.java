/*
 * Carries one queued download between the download tables, the downloading code and the broadcast
 * receivers; it is Serializable so it can travel as the extra_download_info Intent extra.
 */
package com.valronor.stmj.jat.newsstand.ymod.download.manager.bean;

import java.io.Serializable;

public class DownloadInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These values go in the download_status column; a new object holds 0, which is none of them.
     */
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_FAILED = 3;

    private String downloadUrl;
    private String fileName;
    private int downloadStatus;
    /**
     * Not stored in the tables; receivers set it to the action of the broadcast that delivered
     * this object.
     */
    private String downloadIntentFilterAction;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getDownloadIntentFilterAction() {
        return downloadIntentFilterAction;
    }

    public void setDownloadIntentFilterAction(String downloadIntentFilterAction) {
        this.downloadIntentFilterAction = downloadIntentFilterAction;
    }
}
