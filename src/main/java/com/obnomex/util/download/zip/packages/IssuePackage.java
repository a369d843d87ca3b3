/*
 * Manages one issue's download directory, named issue_<issueId>_<product>, and its persisted
 * metadata. A binary _info_ file records the structure file name, two URLs, product, issue id,
 * target and downloaded versions and a timestamp. The constructors create, load or upgrade that
 * state, and saveInfoFile writes it back. updateStatus derives status from the JSON download
 * structure, whose archives entries become RegionPackage children, and from the presence of
 * manifest.xml. Download tasks come from download and report back through the process methods,
 * which update status and release the task from the DownloadManager.
 */
package com.obnomex.util.download.zip.packages;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.tasks.DownloadTask;
import com.obnomex.util.download.zip.tasks.IssuePackageDownloadTask;
import com.obnomex.util.migration.MigrationManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class IssuePackage extends DownloadPackage {
    /**
     * Written by migrate in place of real URLs. checkIfMigrated treats URLs starting with it as
     * needing replacement.
     */
    public static final String MANIFEST_URL_EMPTY = "{none}";
    public static final String ISSUE_DIR_PREFIX = "issue_";
    /**
     * Written first in _info_; loadInfoFile reads and discards it.
     */
    public static final int MANIFEST_FILE_VERSION = 1;

    private File manifestFile;
    private String issueManifestUrl;
    private String manifestUrl;
    private int version;
    /**
     * -1 means nothing downloaded. delete resets it to -1 and processAllPackagesDownloaded sets it
     * to version.
     */
    private int downloadedVersion = -1;
    private File dir;
    private PackageStatus status = PackageStatus.NOT_PRESENT;
    private DownloadTask downloadTask;
    private String product;
    private String issueId;
    private File infoFile;
    /**
     * One entry per object of the structure file's archives array, rebuilt by loadManifest.
     */
    private List<RegionPackage> regionPackages = new ArrayList<>();
    private DownloadManager downloadManager;
    private long timestamp;

    /**
     * Builds state for a new issue without writing to disk. The document's archives URL becomes
     * manifestUrl and its manifest URL becomes issueManifestUrl. Nothing persists until
     * saveInfoFile.
     */
    public IssuePackage(DownloadManager downloadManager, File dir, PdfDocument pdfDocument) throws IOException {
        this.downloadManager = downloadManager;
        File zipDir = new File(dir,   ISSUE_DIR_PREFIX + pdfDocument.getIssueId() + "_" + pdfDocument.getProduct());
        this.dir = zipDir;
        this.product = pdfDocument.getProduct();
        this.issueId = pdfDocument.getIssueId();
        this.timestamp = new Date().getTime();

        initialize(dir, pdfDocument.getArchivesUrl(), pdfDocument.getManifestUrl(), pdfDocument.getVersion());
    }

    /**
     * Loads the directory, then raises the target version to at least manifestVersion and sets
     * downloadedVersion to the stored version. A stored 3 with manifestVersion 5 gives version 5
     * and downloadedVersion 3, so isModified is true and both URLs are rewritten.
     */
    public IssuePackage(DownloadManager downloadManager, File zipDir, int manifestVersion) throws Exception {
        this(downloadManager, zipDir);
        int minVersion = Math.max(manifestVersion, this.version);
        downloadedVersion = this.version;
        this.version = minVersion;
        if ((downloadedVersion < version)) {
            Uri url = Uri.parse(manifestUrl);
            if (url != null) {
                Uri.Builder builder = url.buildUpon();
                // The second-to-last path segment carries the version. For example, "/a/3/s.json"
                // splits into "", "a", "3", "s.json", and index 2 becomes "5".
                String path[] = TextUtils.split(url.getEncodedPath(), "/");
                if (path.length >= 2)
                    path[path.length - 2] = version + "";
                builder.encodedPath(TextUtils.join("/", path));
                boolean containsOriginVersion = false;
                Set<String> paramNames = url.getQueryParameterNames();
                // The query is rebuilt from the original parameters. Empty names and empty values
                // are dropped, and any originVersion value becomes the downloaded version.
                builder.clearQuery();
                for (String paramName : paramNames) {
                    List<String> values = url.getQueryParameters(paramName);
                    if (paramName.length() > 0) {

                        if (paramName.equalsIgnoreCase("originVersion")) {
                            containsOriginVersion = true;
                            builder.appendQueryParameter(paramName, downloadedVersion + "");
                        } else if (values != null) {
                            for (String qsValue : values) {
                                if (qsValue != null && qsValue.length() > 0) {
                                    builder.appendQueryParameter(paramName, qsValue);
                                }
                            }
                        }
                    }
                }
                // Guarantees the URL carries originVersion, e.g. originVersion=3, even when the
                // original query had none.
                if (!containsOriginVersion) {
                    builder.appendQueryParameter("originVersion", "" + downloadedVersion);
                }
                manifestUrl = builder.build().toString();
            }
            // For the issue manifest URL only the path version changes; its query is kept.
            url = Uri.parse(issueManifestUrl);
            if (url != null) {
                Uri.Builder builder = url.buildUpon();
                String path[] = TextUtils.split(url.getEncodedPath(), "/");
                if (path.length >= 2)
                    path[path.length - 2] = version + "";
                builder.encodedPath(TextUtils.join("/", path));
                issueManifestUrl = builder.build().toString();
            }
            // An incomplete package is discarded: delete wipes the directory and resets
            // downloadedVersion to -1. The upgraded URLs and version are then reinitialised and
            // persisted.
            if (getStatus() != PackageStatus.READY) {
                delete();
                App.get().onDocumentDeleted(null);
                initialize(zipDir.getParentFile(), manifestUrl, issueManifestUrl, version);
                saveInfoFile();
            }
        }
    }


    /**
     * Restores a package from an existing directory. It throws if _info_ is missing or truncated,
     * and the status is recomputed from the files on disk.
     */
    public IssuePackage(DownloadManager downloadManager, File dir) throws IOException {
        this.downloadManager = downloadManager;
        this.dir = dir;
        infoFile = new File(this.dir, "_info_");
        loadInfoFile();
    }

    /**
     * Reads the structure file into memory and replaces the region list with one RegionPackage per
     * archives entry, refreshing each child's status. A missing archives array leaves the list
     * empty. Malformed JSON is rethrown as IOException.
     */
    private void loadManifest() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(manifestFile)));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
            sb.append('\n');
        }
        reader.close();
        regionPackages.clear();
        try {
            JSONArray regions = new JSONObject(sb.toString()).optJSONArray("archives");
            if (regions != null) {
                for (int i = 0; i < regions.length(); i++) {
                    JSONObject regionObject = regions.optJSONObject(i);
                    RegionPackage regionPackage = new RegionPackage(dir, regionObject);
                    regionPackages.add(regionPackage);
                    regionPackage.updateStatus();
                }
            }

        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Field order must match saveInfoFile and migrate exactly, since the stream holds no field
     * names.
     */
    private void loadInfoFile() throws IOException {
        DataInputStream dis = new DataInputStream(new FileInputStream(infoFile));
        try {
            dis.readInt();
            manifestFile = new File(dir, dis.readUTF());
            manifestUrl = dis.readUTF();
            issueManifestUrl = dis.readUTF();
            product = dis.readUTF();
            issueId = dis.readUTF();
            this.version = dis.readInt(); //version
            downloadedVersion = dis.readInt();
            timestamp = dis.readLong(); //timestamp
        } finally {
            dis.close();
        }
        updateStatus();
    }


    /**
     * Sets the bookkeeping file paths from this.dir, not from the argument. The argument only
     * decides whether they are set at all.
     */
    private void initialize(File dir, String manifestUrl, String issueManifestUrl, int version) {
        status = PackageStatus.NOT_PRESENT;
        if (dir != null) {
            infoFile = new File(this.dir, "_info_");
            manifestFile = new File(this.dir, "downloadstructure.json");
        }
        this.manifestUrl = manifestUrl;
        this.issueManifestUrl = issueManifestUrl;
        this.version = version;
    }

    /**
     * Stops the task but keeps its progress so the next download call can seed a new task from it.
     */
    public synchronized void clearDownloadTask() {
        if (downloadTask != null) {
            mCachedDownloadProgress = downloadTask.getProgress();
            downloadTask.stop();
            downloadTask = null;
        }
    }

    /**
     * With no directory, it reports success. Otherwise a running task is cancelled and released
     * before the files are deleted, and listeners get evZipDirRemoved. The result is whether the
     * directory deletion succeeded.
     */
    public synchronized boolean delete() {
        if (dir == null)
            return true;
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadManager.downloadFinished(downloadTask);
        }
        downloadTask = null;
        boolean deleted = DownloadManager.deleteDir(dir);
        downloadedVersion = -1;
        mCachedDownloadProgress = -1;
        EV.post("evZipDirRemoved", this);
        return deleted;
    }

    /**
     * Reuses the current task, so repeated calls return the same one. A new task inherits progress
     * saved by clearDownloadTask, and the cache is cleared so it seeds only once.
     */
    public synchronized DownloadTask download(boolean upgradePackage) {
        if (this.downloadTask == null) {
            this.downloadTask = new IssuePackageDownloadTask(this.downloadManager, this, upgradePackage);
            if (mCachedDownloadProgress != -1) {
                this.downloadTask.setInitialProgress(mCachedDownloadProgress);
                mCachedDownloadProgress = -1;
            }
        }
        // A task cancelled with purge is replaced only if the directory could be deleted. If
        // deletion fails, the cancelled task is returned.
        if (this.downloadTask.isCancelledWithPurge() && dir != null && DownloadManager.deleteDir(dir)) {
            this.status = PackageStatus.NOT_PRESENT;
            this.downloadTask = null;
            this.downloadTask = new IssuePackageDownloadTask(this.downloadManager, this, upgradePackage);
            this.mCachedDownloadProgress = -1;
        }
        return this.downloadTask;
    }

    public File getDir() {
        return dir;
    }

    /**
     * Scales task progress to maxValue, multiplying before dividing to keep integer precision.
     * Progress 250 of 1000 with maxValue 100 gives 25.
     */
    public synchronized int getDownloadProgress(int maxValue) {
        if (this.status == PackageStatus.NOT_PRESENT) {
            return 0;
        } else if (this.status == PackageStatus.READY) {
            return maxValue;
        } else {
            if (this.downloadTask != null) {
                return downloadTask.getProgress() * maxValue / downloadTask.getProgressMax();
            } else {
                return 0;
            }

        }
    }

    public synchronized DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public int getDownloadedVersion() {
        return downloadedVersion;
    }

    @Override
    public String getEvQueueZipDirEvent() {
        return "downloadEvent-" + issueId;
    }

    public String getIssueId() {
        return issueId;
    }

    public String getIssueManifestUrl() {
        return issueManifestUrl;
    }

    public File getManifestFile() {
        return manifestFile;
    }

    public String getManifestUrl() {
        return manifestUrl;
    }

    public String getName() {
        return issueId;
    }

    /**
     * Null when no document matches the issue id, which also makes getNotificationText return
     * null.
     */
    public PdfDocument getNotificationDocument() {
        return App.get().findDocument(getIssueId());
    }

    public String getNotificationText() {
        PdfDocument pdfDocument = getNotificationDocument();
        if (pdfDocument != null)
            return pdfDocument.getName();
        return null;
    }

    public String getProduct() {
        return product;
    }

    public List<RegionPackage> getRegionPackages() {
        return regionPackages;
    }

    public PackageStatus getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isModified() {
        // True while the downloaded version is older than the current version.
        return downloadedVersion < version;
    }

    /**
     * Hides the two bookkeeping files so only downloaded content is listed. Like File.listFiles,
     * it returns null when the directory is absent.
     */
    public File[] listFiles() {
        return dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return !s.equals("_info_") && !s.equals("downloadstructure.json");
            }
        });
    }

    /*
    * Call once all downloads for all regions have been downloaded
    * */
    public void processAllPackagesDownloaded() {
        // Setting the downloaded version to the target clears isModified and is persisted for
        // later runs. If the write fails, only the in-memory value changes.
        downloadedVersion = version;
        try {
            saveInfoFile();
        } catch (Throwable e) {

        }
    }

    public synchronized void processManifestDownload() throws IOException {
        try {
            // Any read or parse failure resets status to NOT_PRESENT before it is rethrown.
            loadManifest();
        } catch (Throwable e) {
            status = PackageStatus.NOT_PRESENT;
            throw e;
        }
    }

    public synchronized void processManifestDownloadError() {
        // Releases the task from the manager so a later download call creates a new one.
        downloadManager.downloadFinished(downloadTask);
        downloadTask = null;
        status = PackageStatus.NOT_PRESENT;
    }

    public void processPackageDownload(RegionPackage regionPackage) {
        regionPackages.contains(regionPackage);
    }

    /**
     * Forwards the error to the region. Only when that region belongs to this issue is the issue's
     * task released and its status and cached progress reset.
     */
    public void processPackageDownloadError(RegionPackage regionPackage) {
        if (regionPackage != null)
            regionPackage.processPackageDownloadError();

        if (regionPackages.contains(regionPackage)) {
            if (downloadTask != null) {

                downloadManager.downloadFinished(downloadTask);
                downloadTask = null;

            }
            status = PackageStatus.NOT_PRESENT;
            mCachedDownloadProgress = -1;

        }
    }

    /**
     * Rewrites every field in the order loadInfoFile expects. The manifest file, URLs, product and
     * issueId must be non-null, as writeUTF rejects null.
     */
    public void saveInfoFile() throws IOException {
        if (!dir.exists())
            dir.mkdir();
        if (!infoFile.exists())
            infoFile.createNewFile();
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(infoFile));

        dos.writeInt(MANIFEST_FILE_VERSION);
        dos.writeUTF(manifestFile.getName());
        dos.writeUTF(manifestUrl);
        dos.writeUTF(issueManifestUrl);
        dos.writeUTF(product);
        dos.writeUTF(issueId);
        dos.writeInt(version);
        dos.writeInt(downloadedVersion);
        dos.writeLong(timestamp);
        dos.close();
    }

    @Override
    public void setStatus(PackageStatus packageStatus) {
        status = packageStatus;

    }

    public boolean supportsNotification() {
        return true;
    }

    public String toString() {
        if (DownloadManager.DBG)
            return "{ " + getClass().getSimpleName() + " issueId: " + issueId + " url: " + issueManifestUrl + " }";

        return super.toString();
    }

    public void updateDownloadUrls() {
        // Only a package without _info_ takes its URLs from the current document; otherwise the
        // stored URLs are kept.
        if (!infoFile.exists()) {
            PdfDocument pdfDocument = App.get().findDocument(getIssueId());
            if (pdfDocument != null) {
                manifestUrl = pdfDocument.getArchivesUrl();
                issueManifestUrl = pdfDocument.getManifestUrl();
            }
        }
    }

    /**
     * READY requires that the structure file exists, that no region is NOT_PRESENT, and that
     * manifest.xml exists. Regions load lazily when the list is empty. If that fails, the list
     * stays empty and manifest.xml alone decides.
     */
    public void updateStatus() {
        if (manifestFile.exists()) {
            if (regionPackages.size() == 0) {
                try {
                    loadManifest();
                } catch (Throwable t) {
                }
            }
            for (RegionPackage regionPackage : regionPackages) {
                PackageStatus packageStatus = regionPackage.getStatus();
                if (packageStatus == PackageStatus.NOT_PRESENT) {
                    status = PackageStatus.NOT_PRESENT;
                    return;
                }
            }

            if((new File(getDir(),"manifest.xml")).exists()) {
                status = PackageStatus.READY;
            } else {
                status = PackageStatus.NOT_PRESENT;
            }


        } else {
            status = PackageStatus.NOT_PRESENT;
        }
    }

    /**
     * Splits a name like issue_123_daily into ("123", "daily"): the second segment is the issue id
     * and the last is the product. Fewer than three segments, or a missing directory, gives null.
     */
    public static Pair<String, String> getIssueInfo(File packageDir) {
        if (packageDir != null && packageDir.exists()) {
            String[] split = packageDir.getName().split("_");
            if (split.length > 2) {
                String issueId = split[1];
                String product = split[split.length - 1];
                return new Pair<>(issueId, product);
            }
        }
        return null;
    }

    /**
     * Returns true when _info_ already exists or was written here. It returns false for a missing
     * directory, an unparseable name, a file that could not be created, or any error.
     */
    public static boolean migrate(File packageDir) {
        if ( packageDir != null && packageDir.exists()) {
            try {
                File infoFile = new File(packageDir, "_info_");
                if (!infoFile.exists()) {
                    Pair<String, String> issueAndProduct = getIssueInfo(packageDir);

                    if(issueAndProduct != null) {
                        if (!infoFile.createNewFile())
                            return false;

                        String issue = issueAndProduct.first;
                        String product = issueAndProduct.second;

                        // Stays 1 unless the root version attribute of manifest.xml parses as an
                        // integer.
                        int version = 1;

                        File manifest = new File(packageDir, "manifest.xml");

                        if(manifest.exists()){
                            InputStream inputStream = null;
                            try {
                                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                                inputStream = new FileInputStream(manifest);
                                Document doc = dBuilder.parse(inputStream);
                                version = Integer.parseInt(doc.getDocumentElement().getAttribute("version"));

                            } catch (Throwable exc){

                            }finally {
                                if(inputStream != null){
                                    try {
                                        inputStream.close();
                                    }catch (Throwable t){

                                    }

                                }
                            }

                        }

                        // Uses the saveInfoFile layout, with placeholder URLs and the version
                        // written as both target and downloaded version. The migrated package
                        // therefore does not report as modified.
                        DataOutputStream dos = new DataOutputStream(new FileOutputStream(infoFile));
                        dos.writeInt(MANIFEST_FILE_VERSION);
                        dos.writeUTF("downloadstructure.json");
                        dos.writeUTF(MANIFEST_URL_EMPTY);
                        dos.writeUTF(MANIFEST_URL_EMPTY);
                        dos.writeUTF(product);
                        dos.writeUTF(issue);
                        dos.writeInt(version);
                        dos.writeInt(version);
                        dos.writeLong(new Date().getTime()); //timestamp
                        dos.close();
                    }else{
                        return false;
                    }
                }
            } catch (Throwable exc) {
                // migration errors are ignored, the package is reported as not migrated
                return false;
            }

            return true;
        }
        return false;

    }

    public IssuePackage checkIfMigrated(PdfDocument pdfDocument) {
        // If either URL is a placeholder, both are taken from the document. The change is not
        // saved to _info_ here.
        if((manifestUrl.startsWith(MANIFEST_URL_EMPTY) || issueManifestUrl.startsWith(MANIFEST_URL_EMPTY) ) && pdfDocument != null){
            manifestUrl = pdfDocument.getArchivesUrl();
            issueManifestUrl = pdfDocument.getManifestUrl();
        }
        return this;
    }
}
