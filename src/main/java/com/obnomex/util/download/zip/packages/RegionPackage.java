/*
 * Keeps the download state of one region package described by a JSON entry with url, name and
 * size. On construction the stored _packinfo_ record is compared with the JSON. Any difference or
 * read failure discards the old state by recreating an empty _pack_ marker and rewriting the
 * record. Status follows the marker: READY when it is absent, NOT_PRESENT while it exists.
 */
package com.obnomex.util.download.zip.packages;

import com.obnomex.util.download.zip.DownloadManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * download info wrapper for a single region package
 */
public class RegionPackage {

    private File directory;
    private String packageUrl;
    private String packageName;
    private long packageSize;
    private File packageFile;
    private File infoFile;
    private DownloadPackage.PackageStatus status;

    public RegionPackage(File dir, JSONObject packageInfoJson) {
        status = DownloadPackage.PackageStatus.NOT_PRESENT;
        // The opt getters return defaults instead of throwing for missing keys, so a partial entry
        // still builds a package.
        packageUrl = packageInfoJson.optString("url");
        packageName = packageInfoJson.optString("name");
        packageSize = packageInfoJson.optLong("size");
        directory = dir;
        // Both file names carry the package name, so several packages can share one directory.
        packageFile = new File(directory, "_pack_" + packageName);
        infoFile = new File(directory, "_packinfo_" + packageName);

        if (infoFile.exists()) {
            String url = null;
            String name = null;
            long size = 0;
            try {
                DataInputStream is = new DataInputStream(new FileInputStream(infoFile));
                try {
                    url = is.readUTF();
                    name = is.readUTF();
                    size = is.readLong();
                } finally {
                    is.close();
                }
            } catch (IOException ex) {
            }
            // A missing or unreadable record leaves url or name null, which forces the same reset
            // as a changed URL, name or size.
            if (url == null || !url.equals(packageUrl) || name == null || !name.equals(packageName) || size != packageSize) {
                try {
                    // Order matters: old content is deleted, the new record written (creating the
                    // directory if needed), then an empty marker created so updateStatus reports
                    // NOT_PRESENT. IO errors are ignored and leave whatever state was reached.
                    packageFile.delete();
                    saveInfoFile();
                    packageFile.createNewFile();
                } catch (IOException ex) {
                }
            }
        } else {
            try {
                packageFile.delete();
                saveInfoFile();
                packageFile.createNewFile();
            } catch (IOException ex) {
            }
        }
        updateStatus();
    }

    public File getPackageFile() {
        return packageFile;
    }

    public long getPackageSize() {
        return packageSize;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public DownloadPackage.PackageStatus getStatus() {
        return status;
    }

    public void processPackageDownloadError() {
        try {
            // Recreating the marker returns the package to NOT_PRESENT; every failure is swallowed
            // so this error path cannot throw.
            if (!packageFile.exists()) {
                packageFile.createNewFile();
            }
            updateStatus();
            saveInfoFile();
        } catch (Throwable th) {
        }
    }

    public void saveInfoFile() throws IOException {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        if (!infoFile.exists()) {
            infoFile.createNewFile();
        }
        DataOutputStream os = new DataOutputStream(new FileOutputStream(infoFile));
        try {
            // Written in the order the constructor reads them back: URL, name, size.
            os.writeUTF(packageUrl);
            os.writeUTF(packageName);
            os.writeLong(packageSize);
        } finally {
            os.close();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RegionPackage) {
            RegionPackage rp = (RegionPackage)o;
            // Equality uses the URL alone; name and size are ignored.
            return packageUrl.equals(rp.packageUrl);
        } else {
            return super.equals(o);
        }
    }

    @Override
    public String toString() {
        if (DownloadManager.DBG) {
            return "{ " + this.getClass().getSimpleName() + " name: " + packageName + " url: " + packageUrl + " size: " + packageSize + "}";
        } else {
            return super.toString();
        }
    }

    public void updateStatus() {
        if (!packageFile.exists()) {
            status = DownloadPackage.PackageStatus.READY;
        } else {
            status = DownloadPackage.PackageStatus.NOT_PRESENT;
        }
    }

}
