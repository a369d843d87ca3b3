/*
 * Receives a task once it ends with FINISHED or ERR_STOPPED.
 */
package com.obnomex.util.download.zip.tasks;

public interface DownloadCompletedListener {
    public void onZipDownloadCompleted(DownloadTask task);
}
