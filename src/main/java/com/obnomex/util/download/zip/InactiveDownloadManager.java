package com.obnomex.util.download.zip;

import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.packages.DownloadPackage;
import com.obnomex.util.download.zip.packages.InactivePackage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A DownloadManager that never downloads. It hands out InactivePackage objects, runs no tasks and
 * lists no packages.
 */
public class InactiveDownloadManager extends DownloadManager {

    /**
     * Always reports the manager as initialized.
     */
    @Override
    protected synchronized boolean notInitialized() {
        return false;
    }

    /**
     * Does nothing; an inactive download manager runs no tasks.
     */
    @Override
    public synchronized void stopAllTasks() {}

    /**
     * Return new inactive package, or null if it cannot be created.
     * @return package that that should be downloaded
     */
    @Override
    public DownloadPackage getPackage(PdfDocument document) {
        // Any Throwable thrown while building the package, Errors included, turns into a null
        // result.
        try {
            return new InactivePackage(this, null, document);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Return new inactive download package, or null if it cannot be created.
     * @return package that should be previewed
     */
    @Override
    public DownloadPackage getPreviewPackage(PdfDocument document) {
        try {
            return new InactivePackage(this, null, document);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Return new inactive download package, or null if it cannot be created.
     * @return package that should be bookmared
     */
    @Override
    public DownloadPackage getPackage(BookmarkItem bookmarkItem) {
        try {
            return new InactivePackage(this, null, bookmarkItem);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Return new inactive download package for the given file.
     * @return package to load
     */
    @Override
    protected DownloadPackage loadPackage(File pkgFile) throws IOException {
        // Unlike the getters above, failures here propagate to the caller.
        return new InactivePackage(this, pkgFile);
    }

    @Override
    public List<DownloadPackage> getAllPackages() {
        // A new empty list on every call, so callers may modify it.
        return new ArrayList<>();
    }

}
