/*
 * Holds the state shared by the html items of an issue: document, root dir, content path, title
 * page flag and a weak link to the parent. A content path starting with "http" counts as external
 * and gets no local file; any other path is resolved below the root dir. getUri picks the external
 * url, a local file uri or a server url, in that order, and subclasses add their own fields on top
 * of getJSONObject.
 */
package de.torrera.model.reader;

import com.obnomex.p4p.C;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SZHtmlBaseItem implements SZHtmlItem {

    protected PdfDocument mDoc;
    protected File mHtmlRootDir;
    protected String mContentPath;
    protected boolean mTitlePage;

    protected File mHtmlFile; // local file below the root dir, null for external urls
    /**
     * Weak, so a child does not keep its parent alive; getParent returns null once the parent is
     * collected or when none was given.
     */
    protected WeakReference<SZHtmlItem> mParent;

    public SZHtmlBaseItem(final PdfDocument pdfDoc, final SZHtmlItem parent, final File htmlRootDir, final String contentPage, final boolean titlePage) {

        mDoc = pdfDoc;
        mHtmlRootDir = htmlRootDir;
        mContentPath = contentPage;
        mTitlePage = titlePage;

        if (parent!=null) {
            mParent = new WeakReference<>(parent);
        }

        if (contentPage!=null && !contentPage.startsWith("http")) {
            mHtmlFile = new File(mHtmlRootDir, mContentPath);
        }
    }

    @Override
    public String getContentPath() {
        return mContentPath;
    }

    @Override
    public PdfDocument getDocument() {
        return mDoc;
    }

    @Override
    public File getHtmlFile() {
        return mHtmlFile;
    }

    @Override
    public String getHttpUri() {
        try {
            // The result has the shape prefix + "/file/" + product/issue/version + content path;
            // any failure while building it, such as a null document, yields null.
            return C.get.BASE_URL + "/file/" + mDoc.getProduct() + "/" + mDoc.getIssueId() + "/" + mDoc.getVersion() + "/" + mContentPath;
        }
        catch (Throwable ex) {
            return null;
        }
    }

    public JSONObject getJSONObject() throws JSONException {
        final JSONObject obj = new JSONObject();

        if (mHtmlRootDir!=null) {
            obj.put("htmlRootDir",mHtmlRootDir.getAbsolutePath());
        }
        if (mHtmlFile!=null) {
            obj.put("htmlFile",mHtmlFile.getAbsolutePath());
        }
        if (mContentPath!=null) {
            obj.put("contentPage",mContentPath);
        }
        obj.put("titlePage",mTitlePage);    // boolean

        return obj;
    }

    @Override
    public SZHtmlItem getParent() {

        if (mParent != null) {
            return mParent.get();
        }

        return null;
    }

    @Override
    public SZHtmlPage getParentPage() {

        if (this instanceof SZHtmlPage) {
            return (SZHtmlPage) this;
        }
        else if (getParent()!=null) {
            final SZHtmlItem parent = getParent();
            // getParent is read again because the weak reference can be cleared between the two
            // calls; the walk climbs until it reaches a page.
            return parent!=null ? parent.getParentPage() : null;
        }
        else {
            return null;
        }
    }

    @Override
    public String getUri() {

        if (isExternal()) {
            return mContentPath;
        }

        // A local file that is not on disk falls back to the server url from getHttpUri.
        if (mHtmlFile.exists()) {
            return "file://" + mHtmlFile.getAbsolutePath();
        }
        else {
            return getHttpUri();
        }
    }

    @Override
    public boolean isCustomView() {
        return false;
    }

    @Override
    public boolean isExternal() {
        return mContentPath.startsWith("http");
    }

    @Override
    public boolean isReadyToLoad() {
        final String url = getUri();
        return (url!=null && url.length()>0);
    }

    @Override
    public boolean isTitlePage() {
        return mTitlePage;
    }

    public SZHtmlBaseItem(final PdfDocument pdfDoc, final JSONObject obj) {
        mDoc = pdfDoc;
        // optString yields "" for a missing key, so both files are never null after this, and no
        // parent is restored, so getParent returns null.
        mHtmlRootDir = new File(obj.optString("htmlRootDir"));
        mHtmlFile = new File(obj.optString("htmlFile"));
        mContentPath = obj.optString("contentPage");
        mTitlePage = obj.optBoolean("titlePage");
    }
}
