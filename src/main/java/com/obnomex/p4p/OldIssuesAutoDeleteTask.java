/*
 * Deletes downloaded issues in the background when App enables auto-delete, and the subclass
 * chooses which documents go. Local access to the chosen documents is revoked first. Then each
 * document is removed from the archive, its package is deleted and App is notified. onPostExecute
 * posts evOldIssuesAutoDeleteTaskDone with the deleted documents, or with null when none were
 * deleted.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.packages.DownloadPackage;

import java.util.ArrayList;
import java.util.List;

public abstract class OldIssuesAutoDeleteTask extends P4PAsyncTask<Void, Void, List<PdfDocument>> {

    private static final String logTag = OldIssuesAutoDeleteTask.class.getSimpleName();

    @Override
    protected List<PdfDocument> doInBackground(Void... params) {
        if (!App.get().oldIssuesAutoDeleteEnabled()) {
            return null;
        }
        List<PdfDocument> list = null;
        try {
            // A failure here is logged and leaves list null, so nothing is deleted.
            list = getDocsToRemove(App.get().getOldIssuesAutoDeleteCount());
        } catch (Throwable e) {
            Log.e(logTag, "getDocsToRemoveException", e);
        }
        if (list != null && !list.isEmpty()) {
            int done = 0;
            try {
                ArchiveModel arch = App.get().archive();
                // revoke access to the docs before they are removed
                App.get().abo().revokeLocalDocAccess(list);
                // Access to the whole list was revoked before this loop, so documents left behind
                // by a failure are revoked too; done counts only documents that went through all
                // three steps.
                for (int i = 0; i < list.size(); i++) {
                    PdfDocument doc = list.get(i);
                    DownloadPackage pkgEntry = App.get().getIssuePackage(doc);
                    arch.removeDocument(doc);
                    pkgEntry.delete();
                    App.get().onDocumentDeleted(doc);
                    done++;
                }
            } catch (Throwable e) {
                Log.e(logTag, "removingOldIssuesException", e);
                // Cuts the result to the documents finished so far and copies them out of the
                // subList view. With 5 documents and a failure on the third, done is 2 and the
                // first two are returned.
                list = new ArrayList<PdfDocument>(list.subList(0, done));
            }
        }
        return list;
    }

    abstract protected List<PdfDocument> getDocsToRemove(int keepisssuesCount);

    @Override
    protected void onPostExecute(List<PdfDocument> list) {
        // Null and empty results both post the event with null.
        if (list != null && !list.isEmpty()) {
            Log.i(logTag, list.size() + " old issues deleted");
            EV.post("evOldIssuesAutoDeleteTaskDone", list);
        } else {
            Log.i(logTag, "No old issues deleted(" + list + ")");
            EV.post("evOldIssuesAutoDeleteTaskDone", null);
        }
    }
}
