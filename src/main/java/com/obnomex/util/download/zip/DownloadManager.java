/*
 * Keeps one process-wide manager that maps documents, previews and bookmarks to download packages
 * and schedules their downloads; each package is stored as a folder under a ".zips" directory.
 * init or initWithPrimaryStorage replaces the shared instance, and get() hands it out. The queue
 * is built lazily from package folders on disk that are still queued, sorted oldest first, and its
 * head is started. Lookups check the foreground and background slots first, then the queue, then
 * an existing folder, and otherwise create a new package. queuePut, downloadFinished and
 * setCurrDownload move packages between the queue and the two slots while holding the instance
 * lock.
 */
package com.obnomex.util.download.zip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.p4p.model.IssuesModel;
import com.obnomex.p4p.model.PdfDemoDocument;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.download.zip.packages.BookmarkPackage;
import com.obnomex.util.download.zip.packages.DemoPackage;
import com.obnomex.util.download.zip.packages.DownloadPackage;
import com.obnomex.util.download.zip.packages.IssuePackage;
import com.obnomex.util.download.zip.packages.PreviewPackage;
import com.obnomex.util.download.zip.tasks.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {

    /**
     * A single worker thread, so queued tasks run one at a time in submission order;
     * getTaskExecutor exposes this executor.
     */
    public static ExecutorService QUEUED_DOWNLOAD_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * A cached pool that creates threads on demand, so work sent here does not wait behind the
     * queued downloads.
     */
    public static ExecutorService INSTANT_DOWNLOAD_EXECUTOR = Executors.newCachedThreadPool();
    public static final String ROOT_DIR = ".zips";
    public static final String DBG_TAG = "DlManager";

    public final static int MAX_DOWNLOAD_PROGRESS = 1000;


    /**
     * 128 * 1024 = 131072 bytes.
     */
    public static final int HTTP_READ_BUFFER_SIZE = 128*1024;
    /**
     * 15000 ms, which is fifteen seconds.
     */
    public static final int HTTP_TIMEOUT_MS = 15000;

    public static final long HTTP_READ_LOOP_SLEEP_MS = 5L;

    public static final long HTTP_DL_PROMILS_TO_UPDATE_PROGRES = 5L;

    public static final long HTTP_DL_PROGRESS_UPDATE_INTERVAL = 333L;

    public static final int ZIP_SIZE_UNKNOWN =0;

    public static final int MAX_RETRY_DOWNLOAD_WITH_ZERO_PROGRESS = 3;
    /**
     * 128 * 1024 = 131072 bytes.
     */
    public static final int MIN_RETRY_DOWNLOADED_SIZE_BYTES = 128 * 1024;
    /**
     * 2 * 60 * 1000 = 120000 ms, which is two minutes.
     */
    public static final int MAX_WAIT_FOR_CONNECTION_ON_RETRY_MILLIS = 2 * 60 * 1000;


    /**
     * Defaults to false; every Log call in this class is guarded by it.
     */
    public static boolean DBG;

    /**
     * Null until init or initWithPrimaryStorage has run; each of them replaces it.
     */
    private static DownloadManager instance = null;

    public static void init(Context ctx, File rootDir) {
        if (ctx == null) {
            throw new IllegalArgumentException("DlManager.init(...): context MAY NOT be null");
        }
        if (rootDir == null) {
            throw new IllegalArgumentException("DlManager.init(...): baseDirPath MAY NOT be null");
        }

        if (DBG) Log.i(DBG_TAG, "init(...)");

        // The previous instance is shut down and dropped before the new one is built, so get()
        // returns null until the assignment at the end of this method.
        if (instance != null) {
            if (DBG) Log.i(DBG_TAG, "clear old instance");
            instance.shutDown();
            instance = null;
            System.gc();
        }

        // This local shadows the static field, so the new manager is published only after
        // notInitialized below has tried to load its queue.
        DownloadManager instance = new DownloadManager();
        instance.connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        instance.baseDir = new File(rootDir, ROOT_DIR);
        instance.notificationManager = new DownloadNotificationManager(ctx);

        // A failure here is not fatal, because each getPackage and getPreviewPackage call runs
        // notInitialized again before its lookup.
        if (instance.notInitialized())  {
            if (DBG) Log.e(DBG_TAG, "Failed to initialize at start, will try later");
        }

        DownloadManager.instance = instance;
    }

    /**
     * Initializes with the root dir of the given storage,
     * or with an inactive DownloadManager if that storage is not accessible.
     */
    public static void initWithPrimaryStorage(Context ctx, P4PStorageManager.Storage primaryStorage) {
        if (primaryStorage != null && primaryStorage.isAccessible()) {
            DownloadManager.init(ctx, primaryStorage.getRootDir());
        }
        else {
            if (DownloadManager.DBG) Log.i(DownloadManager.DBG_TAG, "initWithPrimaryStorage( no accessible primary storage )");

            if (instance != null) {
                if (DownloadManager.DBG) Log.i(DownloadManager.DBG_TAG, "clear old instance");
                instance.shutDown();
                instance = null;
                System.gc();
            }

            // This manager gets no baseDir and no queue load; only the connectivity and
            // notification services are set.
            DownloadManager instance = new InactiveDownloadManager();
            instance.connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            instance.notificationManager = new DownloadNotificationManager(ctx);
            DownloadManager.instance = instance;
        }
    }

    public static DownloadManager get() {
        return instance;
    }

    public static Executor getTaskExecutor() {
        return QUEUED_DOWNLOAD_EXECUTOR;
    }



    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount or a removed card returns false.
     */
    public static boolean isSDCardAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Example: "issue_A12_daily" splits on "_" into ["issue", "A12", "daily"] and yields "A12". A
     * null name, or one without the "issue_" prefix, gives null.
     */
    public static String getDocumentId(String zipPackageName) {
        if (zipPackageName != null && zipPackageName.startsWith("issue_")) {
            String[] parts = zipPackageName.split("_");
            if (parts != null &&  parts.length >= 2) {
                return parts[1];
            }
        }
        return null;
    }

    /**
     * Sums file lengths in bytes, recursing into subfolders. A null or missing dir, or a listing
     * that returns null, counts as 0.
     */
    public static long dirSize(File dir) {

        long result = 0;
        if (dir != null && dir.exists()) {
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    // Recursive call if it's a directory
                    if (fileList[i].isDirectory()) {
                        result += dirSize(fileList[i]);
                    } else {
                        // Sum the file size in bytes
                        result += fileList[i].length();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Deletes depth-first because File.delete only removes empty directories. The result tells
     * only whether dir itself was removed; a missing path, a plain file or any thrown error gives
     * false.
     */
    public static boolean deleteDir(File dir) {

        try {

            if (dir.exists() && dir.isDirectory()) {

                File[] files = dir.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isDirectory()) {
                            deleteDir(files[i]);
                        }
                        else {
                            files[i].delete();
                        }
                    }
                }

                return dir.delete();
            }
        } catch (Throwable e) {}

        return false;
    }

    /**
     * With no instance yet, the manager counts as idle. Only the two slots are checked; packages
     * still waiting in the queue are not.
     */
    public static boolean isIdle() {
        DownloadManager instance = DownloadManager.instance;
        if(instance == null) {
            return true;
        }

        synchronized (instance) {
            // Read the slots of the manager whose lock is held.
            return instance.foregroundPackage == null && instance.backgroundPackage == null;
        }
    }

    /**
     * A null path, a missing path or a directory counts as supported. A file is rejected when its
     * name contains any entry of illegalFileChars; for example "a:b.pdf" fails on ":".
     */
    public static boolean isFileSupported(File file) {
        if (file != null && file.isFile()) {
            String name = file.getName();
            for (String illegalChar : DownloadManager.illegalFileChars) {
                if (name.contains(illegalChar)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Does nothing in this class; init and initWithPrimaryStorage call it on the instance they
     * replace.
     */
    public void shutDown() {
    }

    /**
     * Thirteen one-character strings, each tested with contains by isFileSupported.
     */
    private static final String[] illegalFileChars = {"|","\\","?","*","<","\"",":",">","+","[","]","/","'"};



    /**
     * Set by init to rootDir/.zips. Each package lives in a subfolder whose name starts with
     * bookmark_, preview_, demo_ or issue_.
     */
    private File baseDir;
    private ConnectivityManager connectivityManager;


    /**
     * Created by notInitialized and reset to null when loading fails. The head is the package
     * whose download is started next. The synchronized methods guard it with this instance's lock.
     */
    LinkedList<DownloadPackage> queue;


    private DownloadNotificationManager notificationManager;



    /**
     * setCurrDownload fills these slots with the current background and foreground package.
     * downloadFinished empties a slot when that package's task reports completion.
     */
    private DownloadPackage backgroundPackage = null;
    private DownloadPackage foregroundPackage = null;

    /**
     * Returns false at once when both the queue and baseDir exist. Otherwise it rebuilds the queue
     * from disk, so callers can run it before every lookup. It returns true only when the rebuild
     * throws; queue is then left null so the next call tries again.
     */
    protected boolean notInitialized() {
        synchronized (DownloadManager.this) {

            // If baseDir has vanished, an existing queue is discarded and rebuilt from scratch.
            if (queue != null && baseDir.exists()) {
                return false;
            } else {

                queue = new LinkedList<DownloadPackage>();

                if (!baseDir.exists()) {

                    baseDir.mkdirs();
                }
                try {
                    // If listFiles returns null, the loop below throws and the outer catch reports
                    // failure.
                    File[] list = baseDir.listFiles();

                    for (int i = 0; i < list.length; i++) {
                        if (list[i].isDirectory()) {
                            try {
                                DownloadPackage pkg = loadPackage(list[i]);
                                // Only packages still waiting to download are queued; folders in
                                // any other state stay on disk as they are.
                                if (pkg.getStatus() == DownloadPackage.PackageStatus.DOWNLOAD_QUEUED) {
                                    queue.add(pkg);
                                }
                            } catch (Exception e) {
                                //failed to load package -> erase it to prevent exception in the future
                                deleteDir(list[i]);
                            }
                        }
                    }

                    // oldest packages first
                    final Comparator<DownloadPackage> priorityHigher = new Comparator<DownloadPackage>() {

                        @Override

                        public int compare(DownloadPackage a, DownloadPackage b) {

                            // Sorts by ascending timestamp, so a smaller timestamp comes first.
                            // Collections.sort is stable, so equal timestamps keep their listing
                            // order.
                            float diff = a.getTimestamp() - b.getTimestamp();

                            if (diff < 0) {
                                return -1;
                            }
                            else if (diff > 0) {
                                return 1;
                            } else {
                                return 0;
                            }

                        }

                    };

                    Collections.sort(queue, priorityHigher);

                    if (queue.size() > 0) {
                        // Starts the oldest pending download once the queue has been rebuilt.
                        queue.getFirst().download(true).startDownload();
                    }

                    return false;

                } catch (Exception e) {
                    queue = null;
                    return true;

                }
            }
        }
    }

    public DownloadPackage getPackage(BookmarkItem bookmark) {

        if(notInitialized()) {
            return null;
        }

        // Lookup order: the foreground slot, the background slot, the queue, an existing
        // "bookmark_<id>" folder, and finally a newly created package.
        String name = bookmark.getId();

        // Each slot is copied into a local, so the type check, the name check and the return all
        // see the same package even though no lock is held here.
        DownloadPackage res = foregroundPackage;
        if(res != null && res instanceof BookmarkPackage && res.getName().equals(name)){
            return res;
        }

        DownloadPackage res2 = backgroundPackage;
        if(res2 != null && res2 instanceof BookmarkPackage && res2.getName().equals(name)){
            return res2;
        }

        res = findBookmarkPackage(name, bookmark);
        if(res != null){
            return res;
        }

        // For example, bookmark id "42" maps to the folder ".zips/bookmark_42".
        String normalizedName = "bookmark_" + name;

        File existingDir = new File(baseDir, normalizedName);
        if(existingDir.exists()) {
            //load

            try {
                // An IllegalStateException returns null and keeps the folder. Any other exception
                // deletes the folder and falls through to creating a fresh package.
                return new BookmarkPackage(this, existingDir).checkIfMigrated(bookmark);
            }
            catch(IllegalStateException e) {
                return null;
            }
            catch(Exception e) {
                deleteDir(existingDir); //remove broken folder
            }
        }

        try {
            return new BookmarkPackage(this, baseDir, bookmark);
        }
        catch(Exception e) {
            return null;
        }
    }

    public DownloadPackage getPackage(PdfDocument doc) {

        if(notInitialized()) {
            return null;
        }

        String name = doc.getIssueId();
        String product = doc.getProduct();


        // The version is used only when an existing issue folder is reloaded.
        int version = doc.getVersion();

        DownloadPackage res = foregroundPackage;
        if(foregroundPackage != null && foregroundPackage instanceof IssuePackage
                && foregroundPackage.getName().equals(name) && ((IssuePackage)foregroundPackage).getProduct().equals(product)) {
            return foregroundPackage;
        }
        // A demo package matches by issue id alone, and only when doc is a demo document, so an
        // issue and a demo with the same id never match each other.
        if(foregroundPackage != null && foregroundPackage instanceof DemoPackage && doc instanceof PdfDemoDocument
                && foregroundPackage.getName().equals(name)
                ) {
            return foregroundPackage;
        }

        if(backgroundPackage != null && backgroundPackage instanceof IssuePackage
                && backgroundPackage.getName().equals(name) && ((IssuePackage)backgroundPackage).getProduct().equals(product)) {
            return backgroundPackage;
        }
        if(backgroundPackage != null && backgroundPackage instanceof DemoPackage && doc instanceof PdfDemoDocument
                && backgroundPackage.getName().equals(name)) {
            return backgroundPackage;
        }

        res = findIssuePackage(name, product, doc);
        if(res != null){
            return res;
        }

        String normalizedName;
        // For example, issue "A12" of product "daily" gives "issue_A12_daily", and a demo "A12"
        // gives "demo_A12".
        if (doc instanceof PdfDemoDocument) {
            normalizedName = "demo_" + name;
        }
        else {
            normalizedName = "issue_" + name + "_" + product;
        }

        File existingDir = new File(baseDir, normalizedName);
        if(existingDir.exists()) {
            //load
            try {
                if (doc instanceof PdfDemoDocument) {
                    return new DemoPackage(this, existingDir);
                }
                else {
                    // An existing issue folder is reloaded with the document's version and then
                    // checked for migration against doc; a demo folder is reloaded as it is.
                    return new IssuePackage(this, existingDir, version).checkIfMigrated(doc);
                }
            }
            catch(IllegalStateException e) {
                return null;
            }
            catch(Exception e) {
                deleteDir(existingDir); //remove broken folder
            }
        }

        try {
            if (doc instanceof PdfDemoDocument) {
                return new DemoPackage(this, baseDir, (PdfDemoDocument) doc);
            }
            else {
                return new IssuePackage(this, baseDir, doc);
            }
        }
        catch(Exception e) {
            return null;
        }
    }

    public DownloadPackage getPreviewPackage(PdfDocument doc) {

        if(notInitialized()) {
            return null;
        }

        // A preview matches by issue id only, ignoring the product. It lives in a "preview_<id>"
        // folder and uses the same fallbacks as the other lookups.
        String name = doc.getIssueId();

        DownloadPackage res = foregroundPackage;
        if(foregroundPackage != null
                && foregroundPackage instanceof PreviewPackage
                && ((PreviewPackage)foregroundPackage).getIssueId().equals(name)) {
            return foregroundPackage;
        }

        if(backgroundPackage != null && backgroundPackage instanceof PreviewPackage
                && ((PreviewPackage) backgroundPackage).getIssueId().equals(name)) {
            return backgroundPackage;
        }

        res = findPreviewPackage(name);
        if(res != null){
            return res;
        }

        String normalizedName;
        normalizedName = "preview_" + name;

        File existingDir = new File(baseDir, normalizedName);
        if(existingDir.exists()) {
            //load
            try {
                return new PreviewPackage(this, existingDir);
            }
            catch(IllegalStateException e) {
                return null;
            }
            catch(Exception e) {
                deleteDir(existingDir); //remove broken folder
            }
        }

        try {
            return new PreviewPackage(this, baseDir, doc);
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * An IssuePackage matches on id and product. A DemoPackage matches on id alone, and only when
     * doc is a demo document.
     */
    private synchronized DownloadPackage findIssuePackage(String name, String product, PdfDocument doc) {
        // The first match in queue order wins.
        for (DownloadPackage pkg : queue) {
            if (pkg instanceof IssuePackage) {
                IssuePackage issuePackage = (IssuePackage) pkg;
                if (issuePackage.getIssueId().equals(name) && issuePackage.getProduct().equals(product)) {
                    return issuePackage.checkIfMigrated(doc); //check if migrated
                }
            }

            if (pkg instanceof DemoPackage && doc instanceof PdfDemoDocument && ((DemoPackage) pkg).getIssueId().equals(name)) {
                return pkg;
            }
        }

        return null;
    }

    private synchronized DownloadPackage findBookmarkPackage(String name, BookmarkItem bookmark) {
        for (DownloadPackage pkg : queue) {
            // Matches on bookmark id, and the match is passed through checkIfMigrated before it is
            // returned.
            if (pkg instanceof BookmarkPackage && ((BookmarkPackage)pkg).getBookmarkId().equals(name)) {
                return ((BookmarkPackage)pkg).checkIfMigrated(bookmark);
            }
        }

        return null;
    }

    private synchronized DownloadPackage findPreviewPackage(String name) {
        for (DownloadPackage pkg : queue) {
            if (pkg instanceof PreviewPackage && ((PreviewPackage)pkg).getIssueId().equals(name)) {
                return pkg;
            }
        }

        return null;
    }

    public synchronized void downloadFinished(DownloadTask task) {
        if (task != null) {
            // The package is found by equals in the queue but by identity in the slots.
            queue.remove(task.getPackage());

            if (foregroundPackage == task.getPackage()) {
                foregroundPackage = null;
            }

            if (backgroundPackage == task.getPackage()) {
                backgroundPackage = null;
            }
        }

        boolean downloadStarted = false;
        // Starts the queue head. A head whose startDownload returns false is dropped and the next
        // one is tried. Example: in queue [A, B], if A fails to start, A is removed, B is started
        // and the loop ends. A null task skips the removal above but still reaches this loop.
        while(!queue.isEmpty() && !downloadStarted) {
            DownloadTask tsk = queue.getFirst().download(true);
            downloadStarted = tsk.startDownload();
            if(! downloadStarted) {
                queue.pollFirst();
            }
        }
    }

    /**
     * convenience method that returns all {@code DownloadPackage}'s inside the baseDir.
     */
    public List<DownloadPackage> getAllPackages() {

        // Unlike notInitialized, this keeps packages of every status. A folder that fails to load
        // is deleted. If the listing itself throws, whatever was already collected is returned,
        // which may be an empty list.
        List<DownloadPackage> res = new ArrayList<DownloadPackage>();

        try {
            for (File file : baseDir.listFiles()) {
                if (file.isDirectory()) {
                    try {
                        res.add(loadPackage(file));
                    } catch (Exception e) {
                        //failed to load package -> erase it to prevent exception in the future
                        deleteDir(file);
                    }
                }
            }
        }
        catch(Throwable th) {}

        return res;
    }

    /**
     *
     * @param dir an existing package directory
     * @return the package stored in dir, or null if the dir name has no known package prefix
     * @throws IOException in case dir content does not represent a valid package
     */

    protected DownloadPackage loadPackage(File dir) throws IOException {
        if (dir == null) return null;

        // These prefixes mirror the folder names built by the lookup methods. Issue folders are
        // loaded here without a version.
        if (dir.getName().startsWith("bookmark_")) {
            return new BookmarkPackage(this, dir);
        }
        else if (dir.getName().startsWith("preview_")) {
            return new PreviewPackage(this, dir);
        }
        else if (dir.getName().startsWith("demo_")) {
            return new DemoPackage(this, dir);
        }
        else if (dir.getName().startsWith("issue_")) {
            return new IssuePackage(this, dir);
        }

        return null;
    }

    public boolean migratePackage(File dir) {
        // Only bookmark_ and issue_ folders have a migration step. Any other name reports success
        // with no change, and a null dir reports false.
        if (dir == null) return false;

        if (dir.getName().startsWith("bookmark_")) {
            return BookmarkPackage.migrate(dir);
        }
        else if (dir.getName().startsWith("issue_")) {
            return IssuePackage.migrate(dir);
        }

        return true;
    }

    /**
     * @param aPackage
     * @return the queue position
     */
    public synchronized int queuePut(DownloadPackage aPackage) {
        // Before inserting, a head that is neither downloading nor ready is removed. The new head
        // is then started, unless it equals aPackage.
        if (queue.size() > 0) {
            if (queue.getFirst().getStatus() != DownloadPackage.PackageStatus.DOWNLOADING &&
                    queue.getFirst().getStatus() != DownloadPackage.PackageStatus.READY) {
                queue.removeFirst();
                if (!queue.isEmpty() && queue.getFirst() != null && !queue.getFirst().equals(aPackage)) {
                    queue.getFirst().download(true).startDownload();
                }
            }
        }


        // A package that is already queued keeps its place; only its index is returned.
        if (queue.size() > 0 && queue.contains(aPackage)) {
            return queue.indexOf(aPackage);
        }

        // Only a strictly lower priority stops the scan, so equal priorities keep arrival order.
        // Example: with priorities [5, 3, 3], a new 4 goes to index 1, a new 3 goes to index 3 at
        // the end, and a new 9 goes to index 0. An empty queue gives index 0.
        int insert_place = -1, length = queue.size();
        int num = aPackage.queuePriority();
        if (length > 0) {
            insert_place = queue.size();

            // insert before the first package with a lower priority
            for (int i = 0; i < queue.size(); i++) {
                DownloadPackage pkg = queue.get(i);
                if (pkg != null) {
                    if (pkg.queuePriority() < num) {
                        insert_place = i;
                        break;
                    }
                }
            }

            queue.add(insert_place, aPackage);
        }
        else {
            insert_place = queue.size();

            queue.add(insert_place, aPackage);
        }

        return insert_place;
    }

    public void setCurrDownload(DownloadPackage pkg, boolean fg) {
        synchronized (DownloadManager.this) {

            if (fg) {
                DownloadPackage downloadInProgress = foregroundPackage;

                // The displaced foreground package loses its task, returns to the head of the
                // queue and gets a fresh task.
                if(downloadInProgress != null) {
                    downloadInProgress.clearDownloadTask();//clear only task, not aDownload
                    foregroundPackage = null;

                    queue.add(0, downloadInProgress);

                    DownloadTask t = downloadInProgress.download(true);
                    boolean res = t.startDownload();

                    //since we have just put the stopped package into first position we need to ensure its download started
                }

                foregroundPackage = pkg;
            }
            else {
                // The previous background package only has its task stopped; it is not put back in
                // the queue.
                if(backgroundPackage != null) {
                    backgroundPackage.download(false).stop();
                }

                backgroundPackage = pkg;
            }
        }
    }

    /**
     * Empties the queue and stops each package's task. The slot packages are stopped but stay in
     * their slots. Errors are swallowed per package, so one failure does not leave the others
     * running.
     */
    public synchronized void stopAllTasks() {
        while(!queue.isEmpty()) {
            try {
                DownloadPackage p = queue.pollFirst();
                if (p.getDownloadTask() != null) {
                    p.getDownloadTask().stop();
                }
            } catch(Throwable th) {}
        }

        if (foregroundPackage != null) {
            try {
                foregroundPackage.getDownloadTask().stop();
            } catch(Throwable th) {}
        }

        if (backgroundPackage != null) {
            try {
                backgroundPackage.getDownloadTask().stop();
            } catch(Throwable th) {}
        }
    }

    public File getBaseDir(){
        return baseDir;
    }

    /**
     * Adds up the downloaded bytes of every non-demo document in every group, using App's issue
     * package lookup. Demo documents are skipped.
     */
    public long getDownloadedSize(IssuesModel docs){
        long result = 0;
        for (PdfGroup group : docs.getGroups()) {
            for (PdfDocument doc : group.getAllDocs()) {
                if (!(doc instanceof PdfDemoDocument)) {
                    DownloadPackage pkg = App.get().getIssuePackage(doc);
                    result += pkg.getDownloadedSize();
                }
            }
        }
        return result;
    }

    public DownloadNotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * True only when an active network exists and is both available and connected; with no active
     * network the result is false.
     */
    public boolean hasNetwork() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        boolean hasConnection = info != null && info.isAvailable() && info.isConnected();
        return hasConnection;
    }
}
