/*
 * Deletes a set of documents in the background. onPreExecute shows an optional modal dialog and
 * notifies an optional listener. doInBackground removes the documents from the archive, clears
 * their archived mark, revokes local access and deletes each document's issue package.
 * onPostExecute dismisses the dialog, notifies the listener and posts evArchivDeleteTaskDone with
 * the documents.
 */
package com.obnomex.p4p;

import android.app.Dialog;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.PdfDocument;

import java.util.Collection;
import java.util.Vector;

public class ArchiveDeleteTask extends P4PAsyncTask<Void, Void, Void> {

    /**
     * deleteTaskStarted is called from onPreExecute and deleteTaskFinished from onPostExecute,
     * both with this task.
     */
    public interface ArchiveDeleteTaskListener {
        void deleteTaskStarted(ArchiveDeleteTask task);

        void deleteTaskFinished(ArchiveDeleteTask task);
    }

    protected ArchiveDeleteTaskListener mListener = null;

    protected Dialog mModalDialog = null;
    /**
     * A private copy of the caller's collection, so later changes to that collection do not affect
     * the deletion.
     */
    protected Vector<PdfDocument> mTargetDocs;
    protected boolean mKeepDocsVisible;

    public ArchiveDeleteTask(Collection<PdfDocument> targetDocs, ArchiveDeleteTaskListener listener) {
        this(targetDocs, listener, false);
    }

    /**
     * The listener constructors leave the dialog null, and the dialog constructors leave the
     * listener null.
     */
    public ArchiveDeleteTask(Collection<PdfDocument> targetDocs, ArchiveDeleteTaskListener listener, boolean keepDocsVisible) {
        this.mListener = listener;
        this.mTargetDocs = new Vector<PdfDocument>(targetDocs);
        this.mKeepDocsVisible = keepDocsVisible;
    }

    /**
     * will throw an exception, if targetDocs is null
     */
    public ArchiveDeleteTask(Collection<PdfDocument> targetDocs, Dialog modalDialog) {
        this(targetDocs, modalDialog, false);
    }

    public ArchiveDeleteTask(Collection<PdfDocument> targetDocs, Dialog modalDialog, boolean keepDocsVisible) {
        this.mModalDialog = modalDialog;
        this.mTargetDocs = new Vector<PdfDocument>(targetDocs);
        this.mKeepDocsVisible = keepDocsVisible;
    }

    @Override
    protected void onPreExecute() {
        if (mModalDialog != null) {
            mModalDialog.show();
        }
        if (mListener != null) {
            mListener.deleteTaskStarted(this);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Archive bookkeeping and access revocation are applied to the whole batch before any
        // per-document file deletion.
        App.get().archive().removeDocuments(mTargetDocs);
        App.get().archive().unmarkDocumentsAsArchived(mTargetDocs);

        App.get().abo().revokeLocalDocAccess(mTargetDocs);

        for (int i = 0; i < mTargetDocs.size(); i++) {
            // Each document is handled in its own try, so one failure skips only that document.
            // onDocumentDeleted runs only if delete did not throw.
            try {
                PdfDocument doc = mTargetDocs.get(i);
                App.get().getIssuePackage(doc).delete();
                App.get().onDocumentDeleted(doc);
            } catch (Throwable t) {
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mModalDialog != null) {
            mModalDialog.dismiss();
        }
        if (mListener != null) {
            mListener.deleteTaskFinished(this);
        }

        EV.post("evArchivDeleteTaskDone", mTargetDocs);
    }

}
