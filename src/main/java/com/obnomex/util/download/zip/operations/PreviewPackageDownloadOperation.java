/*
 * Downloads a preview package through PackageDownloadOperation. It passes the package's
 * destination file and URL with a size of 0, and handles errors and completion by working on that
 * destination file.
 */
package com.obnomex.util.download.zip.operations;

import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.packages.PreviewPackage;

import java.io.IOException;

public class PreviewPackageDownloadOperation extends PackageDownloadOperation {

	private PreviewPackage mPreviewPackage;
	
	public PreviewPackageDownloadOperation(DownloadManager downloadManager,	PreviewPackage previewPackage) {
		super(downloadManager, previewPackage.getDestinationFile(), previewPackage.getDownloadUrl(), 0L);
		mPreviewPackage = previewPackage;
	}

	/**
	 * Replaces the destination with a new empty file, ignoring IO failures, and returns true so
	 * the download is repeated.
	 */
	@Override
	protected boolean onPackageDownloadError() {
		try {
			//just remove file
			mDestinationFile.delete();
			mDestinationFile.createNewFile();
		} catch (IOException e) {
			//ignore
		}
		//repeat
		return true;
	}

	/**
	 * The package status is refreshed only when the file existed and was deleted. Otherwise false
	 * is returned and the status stays as it was.
	 */
	@Override
	protected boolean onPackageDownloadReady() {
		// delete the downloaded preview file - we won't need it anymore
        if (mDestinationFile.exists() && mDestinationFile.delete()) {
            mPreviewPackage.updateStatus();

            return true;
        }

        return false;
	}
	
	@Override
	public String toString() {
        // The detailed description is built only when DownloadManager.DBG is set; otherwise the
        // superclass text is used.
        if (DownloadManager.DBG) {
            return new StringBuilder("{ ").append(this.getClass().getSimpleName()).
                    append(" previewPackage: ").append(mPreviewPackage.toString()).
                    append(" url: ").append(mDownloadUrl).
                    append(" size: ").append(mDestinationSize).
                    append(" mDestinationFile: ").append(mDestinationFile.toString()).
                    append("}").toString();
        }

        return super.toString();
	}

}
