package com.obnomex.p4p.model;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.model.PdfGroup.PdfGroupPage;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Class for issues model: all issues documents data, covers
 */
public class IssuesModel implements P4PCache.P4PCacheable, EvReceiver {

    /**
     * When true, the update tasks build debug strings in their progress and result callbacks.
     */
    public static boolean DBG = false;

    public static String DBG_TAG = "IssuesModel";

    /**
     * Sent via EV after update issues finished
     */
    public static final String EV_PDFGROUPS_UPDATED = "evPdfGroupsUpdated";
    /**
     * Sent via EV after update issue page completed
     */
    public static final String EV_PDFGROUP_PAGE_UPDATED = "evPdfPageUpdated";

    //serialization version

    private static final int P4P_CACHE_VERSION = 1;

    /**
     * Live list returned by getGroups(). It is replaced in place rather than reassigned, so
     * references that callers hold keep seeing the current groups.
     */
    private List<PdfGroup> mGroups = new ArrayList<>();

    public IssuesModel() {
        super();
        // The model listens for SSO state changes so it can load issues once a session becomes
        // available (see uiEvent).
        EV.register("evSSOStateChanged", this);
    }

    /**
     * @param newList list of {@link com.obnomex.p4p.model.PdfGroup} to compare with the IssuesModel.mGroups
     * @return true if content of the mGroups and newList is same lists
     */
    private boolean compareContent(List<PdfGroup> newList) {
        // A null list never counts as equal, so setGroups goes on to clear the model.
        if (newList == null) {
            return false;
        }

        // Equality is decided on the serialized bytes, so group order matters. The same groups in
        // another order count as different content.
        try {
            ByteArrayOutputStream raw1, raw2;
            DataOutputStream out;

            raw1 = new ByteArrayOutputStream();
            out = new DataOutputStream(raw1);
            for (PdfGroup g : newList) {
                g.p4pCacheSerialize(out);
            }

            raw2 = new ByteArrayOutputStream();
            out = new DataOutputStream(raw2);
            for (PdfGroup g : mGroups) {
                g.p4pCacheSerialize(out);
            }

            return Arrays.equals(raw1.toByteArray(), raw2.toByteArray());

        } catch (Throwable th) {
            // Any serialization failure is reported as "different", which makes setGroups replace
            // the list rather than skip it.
            return false;
        }
    }

    /**
     * Searches for {@link PdfDocument} with provided id
     *
     * @param uId id of the searched PdfDocument
     * @return founded PdfDocument or null
     */
    public PdfDocument findDocumentById(String uId) {
        if (uId == null) {
            return null;
        }
        // Lookup order is current page, then all pages, then the demo document, group by group.
        // The first case-insensitive match wins.
        for (PdfGroup g : getGroups()) {
            if (g.getCurrentPage() != null) {
                for (PdfDocument d : g.getCurrentPage().getDocuments()) {
                    if (uId.equalsIgnoreCase(d.getIssueId())) {
                        return d;
                    }
                }
            }
            for (PdfGroupPage p : g.getAllPages()) {
                for (PdfDocument d : p.getDocuments()) {
                    if (uId.equalsIgnoreCase(d.getIssueId())) {
                        return d;
                    }
                }
            }
            PdfDocument demo =  g.getDemoDocument();
            if(demo!=null){
                if (uId.equalsIgnoreCase(demo.getIssueId())) {
                    return demo;
                }
            }
        }

        return null;
    }

    /**
     * @param page page to search for documents
     * @return list of {@link PdfDocument} to wich {@link PdfGroupPage} belongs to, or null if cannot find
     */
    public List<PdfDocument> findDocuments(PdfGroupPage page){
        if(page==null){
            return null;
        }
        for (PdfGroup g : getGroups()) {
            // Only the page's own parent group is searched, and the page is matched with equals().
            // The live documents list is returned, and a page with no documents gives null.
            if(page.getParent()!=null&& page.getParent().equals(g)) {
                for (PdfGroupPage p : g.getAllPages()) {
                    if(p.equals(page) && p.getDocuments().size()>0){
                        return p.getDocuments();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches for {@link PdfGroup} with provided issue id and product type
     *
     * @param issueId id of the issue in the PdfGroup
     * @param product product in the PdfGroup
     * @return founded PdfGroup or null
     */
    public PdfGroup findGroup(String issueId, String product) {
        if (product == null || issueId == null) {
            return null;
        }
        for (PdfGroup g : getGroups()) {
            if (g.getCurrentPage() != null) {
                for (PdfDocument d : g.getCurrentPage().getDocuments()) {
                    // Both product and issue id must match, ignoring case. An issue id reused
                    // under another product does not match.
                    if (product.equalsIgnoreCase(d.getProduct()) && issueId.equalsIgnoreCase(d
                            .getIssueId())) {
                        return g;
                    }
                }
            }
            for (PdfGroupPage p : g.getAllPages()) {
                for (PdfDocument d : p.getDocuments()) {
                    if (product.equalsIgnoreCase(d.getProduct()) && issueId.equalsIgnoreCase(d
                            .getIssueId())) {
                        return g;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Searches for {@link PdfGroup} with provided product type
     *
     * @param product product of searched PdfGroup
     * @return founded PdfGroup or null
     */
    public PdfGroup findGroupByProduct(String product) {
        if (product == null) {
            return null;
        }
        for (PdfGroup g : getGroups()) {
            if (g.getCurrentPage() != null) {
                for (PdfDocument d : g.getCurrentPage().getDocuments()) {
                    if (product.equalsIgnoreCase(d.getProduct())) {
                        return g;
                    }
                }
            }
            for (PdfGroupPage p : g.getAllPages()) {
                for (PdfDocument d : p.getDocuments()) {
                    if (product.equalsIgnoreCase(d.getProduct())) {
                        return g;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Searches for {@link PdfGroup} by its name
     *
     * @param groupName name of the searched PdfGroup
     * @return founded group or null if result cannot be found
     */
    public PdfGroup findMainGroupByName(String groupName) {
        if (groupName == null) {
            return null;
        }
        for (PdfGroup g : getGroups()) {
            if (groupName.equalsIgnoreCase(g.getName())) {
                return g;
            }
        }
        return null;
    }

    /**
     * Returns hold by model list of {@link PdfGroup}
     *
     * @return model PdfGroup list
     */
    public List<PdfGroup> getGroups() {
        // This is the model's own list, not a copy.
        return mGroups;
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable {
        // The version is checked before clearing, so a stale cache throws and leaves the current
        // groups untouched.
        if (in.readInt() != P4P_CACHE_VERSION) {
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        }
        mGroups.clear();

        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            PdfGroup g = new PdfGroup();
            g.p4pCacheDeserialize(in);
            mGroups.add(g);
        }
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws Throwable {
        // Layout: version int, group count, then each group. It must stay in step with
        // p4pCacheDeserialize.
        out.writeInt(P4P_CACHE_VERSION);

        int count = mGroups.size();
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            mGroups.get(i).p4pCacheSerialize(out);
        }
    }

    /**
     * Starts model update in background asynchronous task. To obtain result of update subscribe
     * to receive {@link com.obnomex.p4p.model.IssuesModel#EV_PDFGROUPS_UPDATED}
     *
     * @return true if task start, or false if cannot start
     */
    public boolean performUpdate() {

        // Without an SSO object no task is started. A later evSSOStateChanged retries through
        // uiEvent.
        if (App.get().sso() == null) {
            return false;
        }
        //execute pdf groups update results
        new IssuesUpdateTask().executeOnExecutor(App.getP4PTaskExecutor());

        return true;
    }

    /**
     * Sets new issues list to model if its content differs from the current one;
     * a null list clears the model
     *
     * @param issues input list of {@link PdfGroup}
     * @return true if lists not same will perform setup, otherwise false
     */
    public synchronized boolean setGroups(List<PdfGroup> issues) {
        // Identical content returns false and leaves mGroups as it is, so callers can use the
        // result to decide whether to refresh.
        if (issues != null && compareContent(issues)) {
            return false;
        }
        if (issues != null) {
            mGroups.clear();
            mGroups.addAll(issues);
            return true;
        } else if (issues == null) {
            mGroups.clear();
            return true;
        }

        return false;
    }

    @Override
    public boolean uiEvent(String code, Object value) {
        if (code != null && code.equals("evSSOStateChanged")) {
            // Only an empty model triggers a fetch on SSO changes. Loaded groups are kept until an
            // explicit update.
            if (mGroups.size() == 0) {
                performUpdate();
            }
            return true;
        }
        return false;
    }

    /**
     * Starts update of content for {@link PdfGroupPage}
     *
     * @param issue concrete pdfgroup page to update content
     * @return true on started, false if not started
     */
    public boolean updatePage(PdfGroupPage issue) {
        // Pages without a URL are rejected here; doInBackground checks again for every page
        // passed.
        if (issue == null || issue.getUrl() == null || issue.getUrl().length() == 0) {
            return false;
        }
        new PageUpdateTask().executeOnExecutor(App.getP4PTaskExecutor(), issue);

        return true;
    }

    private class PageUpdateTask extends AsyncTask<PdfGroupPage, Pair<PdfGroupPage,
            ArrayList<PdfDocument>>, Boolean> {

        @Override
        protected Boolean doInBackground(PdfGroupPage... params) {

            boolean anySucceded = false;

            for (PdfGroupPage issue : params) {

                if (issue.getUrl() != null && issue.getUrl().length() > 0) {
                    Pair newDocs = Platform.getIssuesPage(issue);
                    Pair<PdfGroupPage, ArrayList<PdfDocument>> update;
                    if (newDocs != null && newDocs.first != null) {
                        // The fetched collection is copied into an ArrayList so the pair matches
                        // the progress type.
                        update = new Pair(issue, new ArrayList<PdfDocument>((Collection<PdfDocument>) newDocs.first));
                        anySucceded=true;
                    } else {
                        update = new Pair(issue, null);
                    }
                    // Access tokens are requested only for pages that returned documents. Any
                    // failure is swallowed so the page update is still published.
                    try {
                        if(update.second!=null) {
                            List<Pair<String, String>> accessTokens = Platform.performUpdateIssueAccess(update.second);
                            App.get().setupProductAccess(App.get().getState(), accessTokens, false);
                        }
                    } catch (Throwable e) {
                    }

                    publishProgress(update);
                } else {
                    // A page without a URL still publishes a null result, so listeners receive an
                    // update event for every page.
                    publishProgress(new Pair(issue, null));
                }
            }
            return anySucceded;
        }

        @Override
        protected void onProgressUpdate(Pair<PdfGroupPage, ArrayList<PdfDocument>>... values) {
            super.onProgressUpdate(values);

            for (Pair<PdfGroupPage, ArrayList<PdfDocument>> value : values) {
                if (DBG) {
                    String tag = DBG_TAG;
                    String msg = "onProgressUpdate EV_PDFGROUP_PAGE_UPDATED start" + value.first;
                }

                PdfGroupPage issue = value.first;
                if (value.first != null) {
                    // mGroups may hold another instance with the same URL (compared ignoring
                    // case). That instance receives the documents and is posted instead. The break
                    // leaves only the inner loop, so the last match across groups wins.
                    for (PdfGroup g : mGroups) {
                        for (PdfGroupPage p : g.getAllPages()) {
                            if (p != null && p != value.first && p.getUrl() != null && value.first
                                    .getUrl() != null &&
                                    p.getUrl().equalsIgnoreCase(value.first.getUrl())) {
                                if (DBG) {
                                    String tag = DBG_TAG;
                                    String msg = "onProgressUpdate EV_PDFGROUP_PAGE_UPDATED change page" +
                                            value.first +
                                            " with " + p;
                                }

                                issue = p;
                                break;
                            }
                        }
                    }
                }

                // A null result leaves the page's documents unchanged, but
                // EV_PDFGROUP_PAGE_UPDATED is still posted.
                if (value.second != null) {
                    issue.mDocuments.clear();
                    issue.mDocuments.addAll(value.second);
                    if(value.first!=issue) {
                        value.first.mDocuments.clear();
                        value.first.mDocuments.addAll(value.second);
                    }
                }


                if (DBG) {
                    String tag = DBG_TAG;
                    String msg = "onProgressUpdate EV_PDFGROUP_PAGE_UPDATED end " + issue;
                }

                EV.post(EV_PDFGROUP_PAGE_UPDATED, issue);

            }
        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // The cache is saved and issues are reprocessed only when at least one page returned
            // documents.
            if(aBoolean) {
                P4PCache.get().put(IssuesModel.this, new Date());
                P4PCache.get().save();
                App.get().processIssues(null);
            }

        }
    }

    /**
     * Class for getting result of issues update
     */
    private class IssuesUpdateTask extends AsyncTask<Void, Void, List<PdfGroup>> {

        @Override
        protected List<PdfGroup> doInBackground(Void... params) {
            List<PdfGroup> result = Platform.performUpdateIssues();

            if (result != null) {
                List<PdfDocument> allIssues = new ArrayList<>();
                for(PdfGroup g : result){
                    allIssues.addAll(g.getAllDocs());
                }

                // Archived documents are added to the same access request, so their access is
                // refreshed together with the new issues.
                if(App.get().archive()!=null && App.get().archive().getArchivedDocuments()!=null) {
                    allIssues.addAll(App.get().archive().getArchivedDocuments());
                }

                try {
                    List<Pair<String, String>> accessTokens = Platform.performUpdateIssueAccess(allIssues);
                    App.get().setupProductAccess(App.get().getState(), accessTokens, false);
                } catch (Throwable e) {
                    Log.w(DBG_TAG, "Issue access update failed", e);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<PdfGroup> pdfDocuments) {
            super.onPostExecute(pdfDocuments);

            //save new issues
            if (pdfDocuments != null) {
                // On a null result the previous groups stay, yet the model is still cached, saved,
                // and announced.
                mGroups.clear();
                mGroups.addAll(pdfDocuments);
            }

            P4PCache.get().put(IssuesModel.this, new Date());
            P4PCache.get().save();
            App.get().processIssues(null);

            if (DBG) {
                String tag = DBG_TAG;
            }
            //post through app custom ev method
            EV.post(EV_PDFGROUPS_UPDATED, this);
        }

    }

}
