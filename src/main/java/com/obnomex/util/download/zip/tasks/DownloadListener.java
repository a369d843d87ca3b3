/*
 * Receives per-task progress updates and the status of a failed download; DownloadStatus lists
 * every outcome a task returns.
 */
package com.obnomex.util.download.zip.tasks;

public interface DownloadListener {

    enum DownloadStatus {
        FINISHED,
        ERR_STOPPED,
        ERR_ERROR,
        ERR_NETWORK_ERROR,
        ERR_SDCARD_ERROR,
        ERR_INSUFFICIENT_SPACE_ERROR,
        ERR_ACCESS_ERROR
    }

    public void onZipDownloadError(DownloadTask task, DownloadStatus error);
    public void onZipDownloadProgressUpdate(DownloadTask task, int progress, int progressMax);

}
