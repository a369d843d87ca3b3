/*
 * Download operation for a demo package, built the same way as the bookmark variant.
 * PackageDownloadOperation downloads into the package's destination file, then the hooks below
 * delete that file and have the demo package update its status.
 */
package com.obnomex.util.download.zip.operations;

import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.packages.DemoPackage;

import java.io.IOException;

public class DemoPackageDownloadOperation extends PackageDownloadOperation {

    private DemoPackage mDemoPackage;

    public DemoPackageDownloadOperation(DownloadManager dlManager, DemoPackage demoPackage) {
        super(dlManager, demoPackage.getDestinationFile(), demoPackage.getDownloadUrl(), 0);
        mDemoPackage = demoPackage;
    }


    /**
     * Replaces whatever was written with an empty file, and reports true even when recreating it
     * throws.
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
     * updateStatus runs only after the existing file is deleted; otherwise the method reports
     * false.
     */
    @Override
    protected boolean onPackageDownloadReady() {
        if (mDestinationFile.exists()) {
            if (mDestinationFile.delete()) {
                mDemoPackage.updateStatus();
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        if (DownloadManager.DBG) {
            return "{ " + getClass().getSimpleName() + " demoPackage: " + mDemoPackage.toString() +
                    " url: " + mDownloadUrl + " size: " + mDestinationSize + " mDestinationFile: " + mDestinationFile.toString() +
                    "}";
        } else {
            return super.toString();
        }
    }
}
