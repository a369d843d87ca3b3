/*
 * Downloads a region package through PackageDownloadOperation using the package's file, URL and
 * expected size, and exposes the package through getRegion.
 */
package com.obnomex.util.download.zip.operations;

import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.packages.RegionPackage;

import java.io.IOException;

public class RegionPackageDownloadOperation extends PackageDownloadOperation {

	private RegionPackage mRegionPackage;
	
	public RegionPackageDownloadOperation(DownloadManager downloadManager,
			RegionPackage regionPackage) {
		super(downloadManager, regionPackage.getPackageFile(), regionPackage.getPackageUrl(), regionPackage.getPackageSize());
		mRegionPackage = regionPackage;
	}

	public RegionPackage getRegion() {
		return mRegionPackage;
	}
	
	/**
	 * Leaves an empty destination file in place, ignoring IO failures, and returns true to ask for
	 * another attempt.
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
		//return repeat
		return true;
	}

	/**
	 * The region status is refreshed only when the file existed and its deletion succeeded. Any
	 * other outcome returns false without touching the status.
	 */
	@Override
	protected boolean onPackageDownloadReady() {
        // delete the downloaded region file - we won't need it anymore
        if (mDestinationFile.exists() && mDestinationFile.delete()) {
            mRegionPackage.updateStatus();

            return true;
        }

        return false;
	}

	@Override
	public String toString() {
        // The field dump is produced only when DownloadManager.DBG is set; otherwise the
        // superclass text is returned.
        if (DownloadManager.DBG) {
            return new StringBuilder("{ ").append(this.getClass().getSimpleName()).
                    append(" region: ").append(mRegionPackage.toString()).
                    append(" url: ").append(mDownloadUrl).
                    append(" size: ").append(mDestinationSize).
                    append(" mDestinationFile: ").append(mDestinationFile.toString()).
                    append("}").toString();
        }

        return super.toString();
	}
	
}
