/*
 * Moves downloaded issues, bookmarks and the selected regions from an old storage directory into
 * the download manager's base directory. The constructor only scans the source and sorts its
 * entries into three lists: pairs to move, issue pairs still to be ranked, and files to delete.
 * performMigration then keeps at most MAX_ISSUES issues, newest first, and moves each pair by
 * renaming it or by copying it and then deleting the source. It deletes the rest, stores the
 * document ids that DownloadManager accepted in preferences, and copies the selected regions from
 * the old database into Settings. Progress goes to an optional listener as one step per list
 * entry, plus one when the old region database exists.
 */
package com.obnomex.util.migration;

import android.content.SharedPreferences;

import androidx.collection.ArraySet;
import androidx.core.util.Pair;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.FLog;
import com.obnomex.util.download.zip.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class MigrationManager {
    public static final String DBG_TAG = "MigrationManager";
    /**
     * Also read by MigrationDatabaseHelper when that class is initialised; when it is false, only
     * the failure lines in copyDirectory are logged.
     */
    public static boolean DBG;

    /**
     * Upper bound on kept issues: when more issue folders are found, only the 20 with the latest
     * dates are moved and the rest are deleted.
     */
    public static final int MAX_ISSUES = 20;

    /**
     * Preference key under which the set of migrated document ids is stored.
     */
    public static final String PREF_MIGRATED_DOCS = "migratedDocs";

    /**
     * Source and destination pairs handled by the move loop; ranked issues are inserted at the
     * front of this list.
     */
    private List<Pair<File, File>> filesToMove = new ArrayList<Pair<File, File>>();
    /**
     * Issue folders that have a manifest, each paired with its target; cleared once
     * performMigration has split them between the move and delete lists.
     */
    private List<Pair<File, File>> filesToSort = new ArrayList<Pair<File, File>>();
    private List<File> filesToDelete = new ArrayList<File>();
    private File sourceDir;

    public MigrationManager(File sourceDir) {
        this.sourceDir = sourceDir;

        // Targets point into the download manager's base directory, which performMigration creates
        // if it is missing.
        File targetDir = DownloadManager.get().getBaseDir();

        if (sourceDir != null && sourceDir.exists()) {
            File[] files = sourceDir.listFiles();
            if (files!=null && files.length>0) {
                // Entries that match none of the branches below stay in the source directory
                // untouched.
                for (File f : files) {
                    if (DBG) {
                        FLog.log(DBG_TAG, "performMigration before "+f.getAbsolutePath());
                    }
                    // Issue folders are kept only if they contain manifest.xml; folders without
                    // one are queued for deletion.
                    if (f != null && f.exists() && f.isDirectory() && f.getName().startsWith("issue_")) {
                        File manifest = new File(f, "manifest.xml");
                        if (manifest != null && manifest.exists()) {
                            String name = f.getName();
                            // For names in the issue_spo- family, _SA is replaced by _SPO in the
                            // target name only, so issue_spo-12_SA becomes issue_spo-12_SPO.
                            if (name != null && name.startsWith("issue_spo-")) {
                                name = name.replace("_SA", "_SPO");
                            }
                            File dest = new File(targetDir, name);
                            filesToSort.add(new Pair<File, File>(f, dest));
                        } else {
                            filesToDelete.add(f);
                        }
                    } else if (f != null && f.exists() && !f.isDirectory() && (f.getName().startsWith("issue_") || f.getName().startsWith("_settings"))) {
                        filesToDelete.add(f);
                    } else if (f != null && f.exists() && f.isDirectory() && f.getName().equals("Bookmarks")) {
                        File[] bookmarks = f.listFiles();
                        for (File b : bookmarks) {
                            // Each bookmark entry is moved to the base directory with a bookmark_
                            // prefix, so Bookmarks/a.pdf becomes bookmark_a.pdf; moves run before
                            // deletions, so the folder is emptied before its own delete.
                            filesToMove.add(new Pair<File, File>(b, new File(targetDir, "bookmark_" + b.getName())));
                        }
                        filesToDelete.add(f);
                    }
                }
            }
        }
    }

    /**
     * True when anything is queued for moving or ranking; deletions alone don't count, so a
     * directory holding only stale files reports false.
     */
    public boolean canMigrate() {
        return filesToMove.size()>0 || filesToSort.size()>0;
    }

    public interface MigrationManagerListener {
        /**
         * Called with the number of completed steps and the total; the first call is (0, total).
         */
        public void publishProgress(int value, int max);
    }

    /**
     * Returns true for a missing file. A failed delete of a plain child stops at once with false;
     * a subdirectory's own result is not checked, but if it stays non-empty the final delete of
     * this directory fails and false is returned.
     */
    private static boolean deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (child != null && child.isDirectory()) {
                            deleteRecursively(child);
                        } else if (child != null) {
                            if (!child.delete()) {
                                return false;
                            }
                        }
                    }
                }
            }
            return file.delete();
        } else {
            return true;
        }
    }

    /**
     * Records the document id derived from the migrated package's folder name; the set is written
     * to preferences at the end of performMigration.
     */
    private static void lockPackage(Collection<String> migratedDocs, File file) {
        if (file != null && file.exists()) {
            String name = file.getName();
            if (DBG) {
                FLog.log(DBG_TAG, "performMigration lockPackage "+name);
            }
            migratedDocs.add(DownloadManager.getDocumentId(name));
        }
    }

    /**
     * Copies a single file or a whole directory tree, so bookmark files and issue folders share
     * this path.
     */
    public static boolean copyDirectory(File sourceLocation, File targetLocation) {
        boolean ok = true;
        if (sourceLocation.isDirectory()) {
            if (DBG) {
                FLog.log(DBG_TAG, "copyDirectory dir "+sourceLocation.toString());
            }
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                if (DBG) {
                    FLog.log(DBG_TAG, "copyDirectory fail 1 "+targetLocation.toString());
                }
                return false;
            }
            String[] children = sourceLocation.list();
            for (String child : children) {
                if (!copyDirectory(new File(sourceLocation, child), new File(targetLocation, child))) {
                    if (DBG) {
                        FLog.log(DBG_TAG, "copyDirectory copy fail 2 "+child);
                    }
                    // A failing child makes the result false, but the remaining children are still
                    // copied.
                    ok = false;
                }
            }
        } else {
            if (DBG) {
                FLog.log(DBG_TAG, "copyDirectory file "+sourceLocation.toString());
            }
            File parent = targetLocation.getParentFile();
            if (parent!=null && !parent.exists() && !parent.mkdirs()) {
                FLog.log(DBG_TAG, "copyDirectory fail 3 "+parent.toString());
                return false;
            }
            // Files that DownloadManager.isFileSupported rejects are not copied, yet they leave ok
            // unchanged.
            if (DownloadManager.isFileSupported(sourceLocation)) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(sourceLocation);
                    out = new FileOutputStream(targetLocation);

                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read reports the end of the stream.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } catch (Throwable err) {
                    FLog.log(DBG_TAG, "copyDirectory fail 4 "+err.toString());
                    // Any error while streaming ends the copy with false; the finally block still
                    // closes both streams.
                    return false;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignore) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Looks up a document in the app's own databases/sz.db; a missing file, or any error including
     * one while opening the database, gives null.
     */
    public static PdfDocument findDocument(String documentId) {
        File databasesDir = new File(App.get().getFilesDir().getParentFile(), "databases");

        File dbFile = new File(databasesDir, "sz.db");
        if (dbFile.exists()) {
            try {
                MigrationDatabaseHelper helper = new MigrationDatabaseHelper(dbFile);
                return helper.findDocument(documentId);
            } catch (Throwable ignored) {
                if (DBG) {
                    FLog.log(DBG_TAG, "findDocument exception"+ignored.toString());
                }
            }
        }

        return null;
    }

    /**
     * Returns the selected region ids from the given database, or null when the file is absent, no
     * region is selected or reading fails.
     */
    public static List<String> migrateRegions(File dbFile) {
        if (dbFile!=null && dbFile.exists()) {
            try {
                MigrationDatabaseHelper helper = new MigrationDatabaseHelper(dbFile);
                return helper.getActiveRegions();
            } catch (Throwable e) {
                if (DBG) {
                    FLog.log(DBG_TAG, "migrateRegions exception"+e.toString());
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the source is missing, the target directory cannot be created or nothing
     * is queued; it returns true when at least one entry succeeded and none failed, and false
     * otherwise.
     */
    public Boolean performMigration(MigrationManagerListener listener) {
        if (sourceDir != null && sourceDir.exists()) {
            List<File> issuesMigrated = new ArrayList<File>();
            List<File> issuesFailed = new ArrayList<File>();

            File targetDir = DownloadManager.get().getBaseDir();
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                return null;
            }

            if (DBG) {
                FLog.log(DBG_TAG, "performMigration filesToMove "+filesToMove.toString());
            }
            if (DBG) {
                FLog.log(DBG_TAG, "performMigration filesToSort "+filesToSort.toString());
            }

            // One step per queued entry plus one for the region database: 3 moves, 2 deletes, 25
            // issues and an existing database give 31. Each issue ends up in exactly one of the
            // move or delete lists below, so the steps taken match this total.
            int count = filesToMove.size() + filesToDelete.size() + filesToSort.size();
            // The region database sits in a databases folder next to the source directory.
            File dbFile = new File(new File(sourceDir.getParentFile(), "databases"), "sz.db");
            if (dbFile.exists()) {
                count++;
            }

            if (listener != null) {
                listener.publishProgress(0, count);
            }

            // The listener has already received (0, 0) when this returns null.
            if (count == 0) {
                return null;
            }

            Set<String> migratedDocs = new ArraySet<>();

            // Ranking happens only when there are more issues than can be kept; otherwise all of
            // them are moved in scan order.
            if (filesToSort.size()>MAX_ISSUES) {
                try {
                    Collections.sort(filesToSort, new Comparator<Pair<File, File>>() {
                        @Override
                        public int compare(Pair<File, File> objLeft, Pair<File, File> objRight) {
                            Date dateLeft = getPackageDate(objLeft);
                            Date dateRight = getPackageDate(objRight);

                            if (dateLeft == null) {
                                dateLeft = new Date(0);
                            }
                            if (dateRight == null) {
                                dateRight = new Date(0);
                            }
                            if (DBG) {
                                FLog.log(DBG_TAG, "performMigration sort date1 "+dateLeft.toString());
                            }
                            if (DBG) {
                                FLog.log(DBG_TAG, "performMigration sort date2 "+dateRight.toString());
                            }

                            // The arguments are reversed so the newest date comes first; undated
                            // packages fall back to the epoch, so they sort last and are the first
                            // to be deleted.
                            return dateRight.compareTo(dateLeft);
                        }
                        public Date getPackageDate(Pair<File, File> object) {
                            if (object != null && object.first!=null) {
                                File file = object.first;
                                return readPackageDate(file);
                            }
                            return null;
                        }
                        // Prefers the root element's date attribute in manifest.xml, parsed as
                        // yyyy-MM-dd; if that cannot be read or parsed, it falls back to the
                        // publication date stored for the folder's document id in the database,
                        // and otherwise returns null.
                        public Date readPackageDate(File file) {
                            Date date = null;
                            if (file != null) {
                                File manifestFile = new File(file, "manifest.xml");
                                if (manifestFile.exists()) {
                                    if (DBG) {
                                        FLog.log(DBG_TAG, "performMigration sort try manifest file "+manifestFile.toString());
                                    }
                                    InputStream inputStream = null;
                                    try {
                                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                                        // keep external entities out of the parsed manifest where the parser supports it
                                        try {
                                            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                        } catch (ParserConfigurationException ignored) {
                                        }
                                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                                        inputStream = new FileInputStream(manifestFile);

                                        String dateString = dBuilder.parse(inputStream).getDocumentElement().getAttribute("date");
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        date = simpleDateFormat.parse(dateString);

                                        if (DBG) {
                                            FLog.log(DBG_TAG, "performMigration sort try manifest file parsed date "+date);
                                        }
                                        if (date != null) {
                                            return date;
                                        }
                                    } catch (Throwable ignored) {
                                    } finally {
                                        if (inputStream != null) {
                                            try {
                                                inputStream.close();
                                            } catch (Throwable ignored) {
                                            }
                                        }
                                    }

                                }
                            }

                            if (file != null && file.getName() != null) {
                                if (DBG) {
                                    FLog.log(DBG_TAG, "performMigration sort try database file "+file.toString());
                                }
                                String documentId = DownloadManager.getDocumentId(file.getName());
                                if (DBG) {
                                    FLog.log(DBG_TAG, "performMigration sort try database docuemnt id "+documentId);
                                }
                                if (documentId != null) {
                                    // Resolves to the static MigrationManager.findDocument, which
                                    // opens the database again for each lookup, and so for each
                                    // comparison.
                                    PdfDocument doc = findDocument(documentId);
                                    if (doc != null) {
                                        if (DBG) {
                                            FLog.log(DBG_TAG, "performMigration sort try database docuemnt date "+doc.getPublicationDate());
                                        }
                                        return doc.getPublicationDate();
                                    }
                                }
                            }

                            return null;
                        }
                    });
                } catch (Throwable ignored) {
                }

                // The 20 newest pairs go to the front of the move list, ahead of the bookmarks;
                // with 25 issues, indices 20 to 24 have only their source folders queued for
                // deletion.
                filesToMove.addAll(0, filesToSort.subList(0, MAX_ISSUES));
                for (int i=MAX_ISSUES; i<filesToSort.size(); ++i) {
                    filesToDelete.add(filesToSort.get(i).first);
                }

                if (DBG) {
                    FLog.log(DBG_TAG, "performMigration after sort filesToMove "+filesToMove.toString());
                }
                if (DBG) {
                    FLog.log(DBG_TAG, "performMigration after sort filesToDelete "+filesToDelete.toString());
                }
            } else {
                filesToMove.addAll(0, filesToSort);
            }

            filesToSort.clear();

            int progress = 0;

            for (int i=0; i<filesToMove.size(); ++i) {
                File fileFrom = filesToMove.get(i).first;
                File fileTo = filesToMove.get(i).second;

                if (DBG) {
                    FLog.log(DBG_TAG, "performMigration move "+fileFrom.toString() + " " + fileTo.toString());
                }
                // A rename is tried first; when it fails, for instance across file systems, the
                // entry is copied and the source is deleted.
                if (fileFrom.renameTo(fileTo)) {
                    if (DBG) {
                        FLog.log(DBG_TAG, "performMigration move success "+fileFrom.toString());
                    }
                    issuesMigrated.add(fileFrom);
                    // A moved entry counts as migrated, but it is also recorded as failed if
                    // DownloadManager.migratePackage rejects it, and that makes the method return
                    // false.
                    if (DownloadManager.get().migratePackage(fileTo)) {
                        lockPackage(migratedDocs, fileTo);
                    } else {
                        issuesFailed.add(fileFrom);
                    }
                } else {
                    // The source is deleted only after a complete copy; if the copy fails, the
                    // source stays and the entry is marked as failed.
                    boolean copyOk = copyDirectory(fileFrom, fileTo);
                    if (copyOk && deleteRecursively(fileFrom)) {
                        if (DBG) {
                            FLog.log(DBG_TAG, "performMigration copy & delete success "+fileFrom.toString());
                        }
                        issuesMigrated.add(fileFrom);
                        if (DownloadManager.get().migratePackage(fileTo)) {
                            lockPackage(migratedDocs, fileTo);
                        } else {
                            issuesFailed.add(fileFrom);
                        }
                    } else  if (copyOk && deleteRecursively(fileFrom)) {
                        if (DBG) {
                            FLog.log(DBG_TAG, "performMigration move delete success "+fileFrom.toString());
                        }
                        issuesMigrated.add(fileFrom);
                        issuesFailed.add(fileFrom);
                    } else if (copyOk && fileFrom.delete()) {
                        if (DBG) {
                            FLog.log(DBG_TAG, "performMigration move delete success "+fileFrom.toString());
                        }
                        issuesMigrated.add(fileFrom);
                        issuesFailed.add(fileFrom);
                    } else {
                        if (DBG) {
                            FLog.log(DBG_TAG, "performMigration move failed "+fileFrom.toString());
                        }
                        issuesFailed.add(fileFrom);
                    }
                }
                // Each move entry counts as one step, whatever its outcome.
                ++progress;
                if (listener != null) {
                    listener.publishProgress(progress, count);
                }
            }

            for (int i=0; i<filesToDelete.size(); ++i) {
                File file = filesToDelete.get(i);
                if (DBG) {
                    FLog.log(DBG_TAG, "performMigration delete "+file.toString());
                }
                // Issue entries are deleted with their contents. Other entries use File.delete,
                // which cannot remove a non-empty directory, so such an entry counts as failed.
                if (file.getName().startsWith("issue_") ? deleteRecursively(file) : file.delete()) {
                    if (DBG) {
                        FLog.log(DBG_TAG, "performMigration delete success "+file.toString());
                    }

                    issuesMigrated.add(file);
                } else {
                    if (DBG) {
                        FLog.log(DBG_TAG, "performMigration delete failed "+file.toString());
                    }
                    issuesFailed.add(file);
                }

                ++progress;
                if (listener != null) {
                    listener.publishProgress(progress, count);
                }


                try {
                    // Waits 100 ms after each deletion; an interrupt is swallowed and the loop
                    // goes on.
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }

            if (DBG) {
                FLog.log(DBG_TAG, "performMigration issuesMigrated "+issuesMigrated.toString()+" issuesFailed "+issuesFailed.toString());

                File[] files = sourceDir.listFiles();
                if (files!=null && files.length>0) {
                    for (File f : files) {
                        FLog.log(DBG_TAG, "performMigration after "+f.getAbsolutePath());
                    }
                }
            }

            // Only ids that migratePackage accepted are stored; an empty set leaves the preference
            // unchanged.
            if (!migratedDocs.isEmpty()) {
                App.editPreferences().putStringSet(PREF_MIGRATED_DOCS, migratedDocs).apply();
            }

            if (dbFile.exists()) {
                List<String> regions = migrateRegions(dbFile);
                if (DBG) {
                    FLog.log(DBG_TAG, "performMigration regions "+regions);
                }

                if (regions != null) {
                    // The ids are joined with #, so [north, south] builds north#south# and the
                    // trailing # is cut to give north#south; an empty list stores an empty string
                    // but still marks regions as selected.
                    String regionsString = "";
                    for (String r : regions) {
                        regionsString += r+"#";
                    }
                    if (regionsString.length()>0) {
                        regionsString = regionsString.substring(0, regionsString.length()-1);
                    }
                    Settings.get().setString(Settings.REGIONS, regionsString);
                    Settings.get().save();
                    SharedPreferences preferences = App.getPreferences();
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("REGIONS_SELECTED", true);
                    // commit writes synchronously, unlike the apply used for the migrated
                    // documents above.
                    edit.commit();

                    // If a region model is already loaded, it is refreshed so the new selection
                    // takes effect at once.
                    if (App.get().getState()!=null && App.get().getState().getRegionModel() != null) {
                        if (DBG) {
                            FLog.log(DBG_TAG, "performMigration loadActiveRegions");
                        }

                        App.get().getState().getRegionModel().loadActiveRegions();

                        if (DBG) {
                            FLog.log(DBG_TAG, "performMigration after "+App.get().getState().getRegionModel().getRegions().toString());
                        }
                    }
                }

                // The database step counts even when no regions could be read.
                ++progress;
                if (listener != null) {
                    listener.publishProgress(progress, count);
                }
            }


            return issuesMigrated.size() > 0 && issuesFailed.size() == 0;
        }
        return null;
    }
}
