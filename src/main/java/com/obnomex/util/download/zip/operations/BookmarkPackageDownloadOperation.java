/*
 * Download operation for a bookmark package. The inherited PackageDownloadOperation fetches the
 * package's URL into its destination file, and the hooks here discard that file once done and
 * refresh the bookmark package's status.
 */
package com.obnomex.util.download.zip.operations;

import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.packages.BookmarkPackage;

import java.io.IOException;

public class BookmarkPackageDownloadOperation extends PackageDownloadOperation {

    private BookmarkPackage mBookmarkPackage;

    public BookmarkPackageDownloadOperation(DownloadManager dlManager, BookmarkPackage bookmarkPackage) {
        super(dlManager, bookmarkPackage.getDestinationFile(), bookmarkPackage.getDownloadUrl(), 0);
        mBookmarkPackage = bookmarkPackage;
    }


    /**
     * On error, the destination is reset to an empty file and true is returned either way; a
     * failure to recreate it is ignored.
     */
    @Override
    protected boolean onPackageDownloadError() {
        try {
            mDestinationFile.delete();
            mDestinationFile.createNewFile();
        } catch (IOException io) {}
        return true;
    }

    /**
     * Returns true only when the downloaded file existed and was deleted, and only then calls
     * updateStatus; a missing file or a failed delete returns false.
     */
    @Override
    protected boolean onPackageDownloadReady() {
        if (mDestinationFile.exists()) {
            if (mDestinationFile.delete()) {
                mBookmarkPackage.updateStatus();
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        if (DownloadManager.DBG) {
            return "{ " + getClass().getSimpleName() + " bookmarkPackage: " + mBookmarkPackage.toString() +
                    " url: " + mDownloadUrl + " size: " + mDestinationSize + " mDestinationFile: " + mDestinationFile.toString() +
                    "}";
        } else {
            return super.toString();
        }
    }
}
